/*
 * Draws a texture as a four-vertex quad, holding per-vertex color data in two 16-float arrays,
 * four floats per vertex for vertices 0 to 3. updateColorTransform merges the parent's composite
 * color transform with the sprite's own and writes the result into every vertex. Sizing calls
 * write explicit vertex positions in the order top-left, top-right, bottom-right, bottom-left,
 * while getWidth and getHeight come from the texture frame times the scale.
 */
package rs.lib.pixi;

import rs.lib.color.CtvUtil;

public class Sprite extends DisplayObjectContainer {

    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_SCREEN = 1;
    public int blendMode;

    protected Texture myTexture;
    public boolean keepAspectRatio = false;
    protected float[] myVertices = null;
    /**
     * Per-vertex values from the first four entries of a color transform; all ones by default.
     */
    protected float[] myLights = new float[] { 1, 1, 1, 1,  1, 1, 1, 1,  1, 1, 1, 1,  1, 1, 1, 1 };
    /**
     * Per-vertex values from the last four entries of a color transform; all zeros by default.
     */
    protected float[] myCovers = new float[] { 0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0 };
    public static final int FILTER_DEFAULT = -1;
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_BILINEAR = 1;
    public static final int FILTER_TRILINEAR = 2;
    public int filtering = FILTER_DEFAULT;

    public Sprite(Texture tex) {
        this(tex, false);
    }

    // noHackScale true skips applying the base texture's hack scale
    public Sprite(Texture texture, boolean noHackScale) {
        super();

        // Only Quad and its subclasses may be built with a null texture.
        if (!(this instanceof Quad)) {
            if (texture == null) {
                throw new RuntimeException("texture is null, name=" + name + ", parent=" + (parent != null ? parent + "/" + ((DisplayObjectContainer)parent).name : parent));
            }
        }

        myTexture = texture;
        blendMode = BLEND_NORMAL;
        myRenderable = true;
        if (texture != null && !noHackScale) {
            float s = texture.getBaseTexture().hackScale;
            setScaleX(s);
            setScaleY(s);
        }
    }

    public void setTexture(Texture texture) {
        myTexture = texture;
    }

    /**
     * Copies entries 0 to 3 of the 8-float transform into lights and entries 4 to 7 into covers,
     * at offset vertexIndex*4.
     */
    public void setVertexColorTransform(int vertexIndex, float[] ct) {
        int offs = vertexIndex * 4;
        myLights[offs] = ct[0];
        myLights[offs + 1] = ct[1];
        myLights[offs + 2] = ct[2];
        myLights[offs + 3] = ct[3];

        myCovers[offs] = ct[4];
        myCovers[offs + 1] = ct[5];
        myCovers[offs + 2] = ct[6];
        myCovers[offs + 3] = ct[7];
    }

    public void setVertexPosition(int vertexIndex, float x, float y) {
        // Positions are allocated on first use as 8 floats, x and y for each vertex, starting at
        // zero.
        if (myVertices == null) {
            myVertices = new float[8];
        }
        myVertices[vertexIndex*2] = x;
        myVertices[vertexIndex*2 + 1] = y;
    }

    public void setSize(float width, float height) {
        setVertexPosition(0, 0, 0);
        setVertexPosition(1, width, 0);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0, height);
    }

    public void setWidth(float width) {

        // With keepAspectRatio, height scales by the width ratio; e.g. a 100x50 frame at scale 1
        // set to width 200 gives mag 2 and height 100. Vertex 0 is left at its position.
        float mag = keepAspectRatio && getWidth() != 0 ? width / getWidth() : 1;
        float height = getHeight() * mag;

        setVertexPosition(1, width, 0);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0, height);
    }

    public float getWidth() {
        Rectangle rect = myTexture.getFrame();
        if (rect == null) return 0;

        float scaleX = getScaleX();
        return (float)Math.abs(scaleX * rect.width);
    }

    public void setHeight(float height) {
        // The width comes from the frame and scale, not from vertex positions set before, and it
        // is not adjusted to keep the aspect ratio.
        float width = getWidth();

        setVertexPosition(0, 0, 0);
        setVertexPosition(1, width, 0);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0, height);
    }

    public float getHeight() {
        Rectangle rect = myTexture.getFrame();
        if (rect == null) return 0;
        float scaleY = getScaleY();
        return (float)Math.abs(scaleY * rect.height);
    }

    public Texture getTexture() {
        return myTexture;
    }

    @Override
    public boolean hitTest(float x, float y) {
        if (super.hitTest(x, y)) {
            return true;
        }

        // Child hits are tried first. When the texture has a frame, the box uses the unscaled
        // frame size in local coordinates, and the strict comparisons mean points on the edges
        // miss.
        float width = getWidth();
        float height = getHeight();
        if (myTexture != null) {
            Rectangle frame = myTexture.getFrame();
            if (frame != null) {
                width = frame.width;
                height = frame.height;
            }
        }

        return (x > 0 && x < width + 0 && y > 0 && y < height + 0);
    }

    public float[] debugGetLights() {
        return myLights;
    }

    public float[] debugGetCovers() {
        return myCovers;
    }

    public void setVertexColor(int vertexIndex, int color) {

        int offset = vertexIndex * 4;

        // Channels are taken from bits 16, 8 and 0 and scaled to 0..1, e.g. 0xFF8000 gives 1.0,
        // about 0.502 and 0.0. Alpha is 1, and covers are zeroed so the color is set plainly.
        myLights[offset] = ((color >>> 16) & 0xff) / 255f;
        myLights[offset + 1] = ((color >> 8) & 0xff) / 255f;
        myLights[offset + 2] = (color  & 0xff) / 255f;
        myLights[offset + 3] = 1;

        myCovers[offset] = 0;
        myCovers[offset + 1] = 0;
        myCovers[offset + 2] = 0;
        myCovers[offset + 3] = 0;
    }

    public int getFiltering() {
        // A sprite setting wins, then the base texture's, and nearest is used when both are
        // default.
        if (filtering == FILTER_DEFAULT) {
            if (myTexture != null) {
                BaseTexture bt = myTexture.getBaseTexture();
                return bt.filtering == FILTER_DEFAULT ? FILTER_NEAREST : bt.filtering;
            }
            return FILTER_NEAREST;
        }
        else {
            return filtering;
        }
    }

    @Override
    public void updateColorTransform() {

        float[] m = null;

        // With no parent transform the sprite's own is used; with only a parent transform, the
        // parent's array is used as is; only when both exist is a composite built, reusing its
        // vector.
        if (parent != null) {
            m = parent.getCompositeColorTransform();
        }

        // short-circuiting
        if (m == null) {
            m = myColorTransform;
            myCompositeColorTransform = null;
        }
        else if (myColorTransform == null) {
            myCompositeColorTransform = null;
        }
        else {
            if (myCompositeColorTransform == null) myCompositeColorTransform = CtvUtil.createVector();
            m = CtvUtil.concatTransforms(myColorTransform, m, myCompositeColorTransform);
        }

        myColorTransformInvalid = false;

        // When no transform applies at all, the vertex colors are left as they were.
        if (m != null) {
            setVertexColorTransform(0, m);
            setVertexColorTransform(1, m);
            setVertexColorTransform(2, m);
            setVertexColorTransform(3, m);
        }
    }

    public long readPixel(int x, int y) {
        return myTexture.readPixel(x, y);
    }
}

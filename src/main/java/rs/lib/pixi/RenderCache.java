/*
 * render() resets the frame state, clears to the stage background, walks the tree in child order
 * and flushes the last batch. renderObject sends sprites to addSprite, and it flushes before
 * custom renderables and before any clip change; after a clipped box it puts the outer scissor
 * back. addSprite writes four transformed vertices per sprite into one shared direct buffer, and
 * flush binds the program, texture and attributes and draws them with the indices built once in
 * the constructor. The draw and quad counts of the last frame are kept for the getters.
 */
package rs.lib.pixi;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.D;
import rs.lib.display.RsBox;

/**
 * Draws the display tree with GLES20. Sprites are collected in tree order into batches of quads
 * that share a base texture, filtering and blend mode; each vertex carries its position, texture
 * coordinates, light (colour multipliers) and cover (colour offsets). Boxes with a clip rectangle
 * clip their content with the scissor test. GL objects are made on the first render, so a new
 * cache is needed for a new GL context.
 */
public class RenderCache {

    /**
     * At most 1000 quads go into one draw call; their 4000 vertices fit in short indices.
     */
    private static final int MAX_QUADS = 1000;
    /**
     * Each vertex holds x, y, u, v, four light values and four cover values.
     */
    private static final int FLOATS_PER_VERTEX = 12;
    /**
     * Bytes per vertex: 12 floats of 4 bytes, which is 48.
     */
    private static final int STRIDE = FLOATS_PER_VERTEX * 4;

    /**
     * Positions are stage coordinates; the projection matrix passed to render() maps them to clip
     * space.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uProj;\n" +
            "attribute vec2 aPos;\n" +
            "attribute vec2 aUv;\n" +
            "attribute vec4 aLight;\n" +
            "attribute vec4 aCover;\n" +
            "varying vec2 vUv;\n" +
            "varying vec4 vLight;\n" +
            "varying vec4 vCover;\n" +
            "void main() {\n" +
            "  vUv = aUv;\n" +
            "  vLight = aLight;\n" +
            "  vCover = aCover;\n" +
            "  gl_Position = uProj * vec4(aPos, 0.0, 1.0);\n" +
            "}\n";

    // texture pixels come premultiplied; the colour transform works on straight colours
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform float uTextured;\n" +
            "varying vec2 vUv;\n" +
            "varying vec4 vLight;\n" +
            "varying vec4 vCover;\n" +
            "void main() {\n" +
            "  vec4 t = uTextured > 0.5 ? texture2D(uTex, vUv) : vec4(1.0);\n" +
            "  if (t.a > 0.0) t.rgb /= t.a;\n" +
            "  vec4 c = clamp(t * vLight + vCover, 0.0, 1.0);\n" +
            "  gl_FragColor = vec4(c.rgb * c.a, c.a);\n" +
            "}\n";

    private final PixiRenderer myRenderer;
    private final FloatBuffer myVertices;
    private final ShortBuffer myIndices;
    /**
     * Scratch space for the four vertices of one sprite, reused so that addSprite allocates
     * nothing.
     */
    private final float[] myQuad = new float[4 * FLOATS_PER_VERTEX];

    /**
     * init() sets this on the first render, and dispose() clears it after deleting the program.
     */
    private boolean myIsInitialized = false;
    private int myProgram;
    private int myProjLocation;
    private int myTexturedLocation;
    private int myTexLocation;
    private int myPosLocation;
    private int myUvLocation;
    private int myLightLocation;
    private int myCoverLocation;

    /**
     * The projection of the current frame, kept for flush and for custom renderables.
     */
    private float[] myProjMatrix;
    /**
     * The number of quads queued in myVertices since the last flush.
     */
    private int myQuadCount = 0;
    /**
     * Base texture, filtering and blend mode of the queued batch; a null texture means untextured
     * quads.
     */
    private BaseTexture myBatchTexture;
    private int myBatchFiltering;
    private int myBatchBlendMode;

    // the current scissor rectangle in GL window coordinates, or none
    private boolean myIsClipping = false;
    /**
     * Holds left, top, right, bottom taken from world transforms with y counted down; applyClip
     * flips it for glScissor.
     */
    private final int[] myClip = new int[4];

    /**
     * The counts of the last finished frame, read by the getters. The frame counters below are
     * summed during render() and copied only at its end, so the getters report a whole frame.
     */
    private int myDrawCount = 0;
    private int myTotalQuadCount = 0;
    private int myFrameDrawCount = 0;
    private int myFrameQuadCount = 0;

    /**
     * The index data never changes: quad i uses vertices 4i to 4i+3 as the triangles (0, 1, 2) and
     * (0, 2, 3), so only vertices are rewritten each frame.
     */
    public RenderCache(PixiRenderer renderer) {
        myRenderer = renderer;
        // GLES20 client-side arrays read from direct buffers in native order; 1000 quads × 4
        // vertices × 48 bytes gives 192000 bytes.
        myVertices = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        myIndices = ByteBuffer.allocateDirect(MAX_QUADS * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < MAX_QUADS; i++) {
            short v = (short) (i * 4);
            myIndices.put(v).put((short) (v + 1)).put((short) (v + 2));
            myIndices.put(v).put((short) (v + 2)).put((short) (v + 3));
        }
        // Rewound because glDrawElements reads from the buffer's position.
        myIndices.position(0);
    }

    public void render(Stage stage, float[] projMatrix) {
        // init() needs a current GL context, so the program is built on the first render and not
        // in the constructor.
        if (!myIsInitialized) {
            init();
        }
        myProjMatrix = projMatrix;
        myFrameDrawCount = 0;
        myFrameQuadCount = 0;
        // Batch and clip state start empty each frame, which matches the scissor test being turned
        // off just below.
        myQuadCount = 0;
        myBatchTexture = null;
        myIsClipping = false;

        float[] bg = stage.myBackgroundColor;
        GLES20.glClearColor(bg[0], bg[1], bg[2], 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // Draw order alone decides what lies on top, so depth testing is off; blending is on for
        // alpha.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);

        renderChildren(stage);
        // The last batch is still queued after the walk.
        flush();

        myDrawCount = myFrameDrawCount;
        myTotalQuadCount = myFrameQuadCount;
    }

    public int getDrawCount() {
        return myDrawCount;
    }

    public int getTotalQuadCount() {
        return myTotalQuadCount;
    }

    public void dispose() {
        if (myIsInitialized) {
            // The program is the only GL object made here; vertex and index data live in client
            // memory.
            GLES20.glDeleteProgram(myProgram);
            myIsInitialized = false;
        }
    }

    private void renderChildren(DisplayObjectContainer container) {
        int n = container.children.size();
        for (int i = 0; i < n; i++) {
            renderObject(container.children.get(i));
        }
    }

    private void renderObject(DisplayObject dob) {
        // An object that is hidden or fully transparent is skipped together with its whole
        // subtree.
        if (!dob.isVisible() || dob.myWorldAlpha <= 0) return;

        // Only sprites marked renderable are batched; a sprite that is also a container still goes
        // on to its children below.
        if (dob instanceof Sprite && dob.myRenderable) {
            addSprite((Sprite) dob);
        }
        else if (dob instanceof CustomRenderable) {
            // Queued quads are drawn before the custom object so that the stacking order holds.
            flush();
            CustomRenderable r = (CustomRenderable) dob;
            if (!myRenderer.isRenderableInitialized(r)) {
                myRenderer.initializeRenderable(r);
            }
            r.doRender(myRenderer, myProjMatrix);
            myBatchTexture = null;
            // Each custom render counts as one draw call.
            ++myFrameDrawCount;
        }

        if (!(dob instanceof DisplayObjectContainer)) return;

        // Only an RsBox can clip; any other container draws its children directly.
        Rectangle clipRect = dob instanceof RsBox ? ((RsBox) dob).getClipRect() : null;
        if (clipRect == null) {
            renderChildren((DisplayObjectContainer) dob);
            return;
        }

        // The quads queued so far lie outside this box, so they are drawn under the old scissor
        // first.
        flush();
        // The outer clip is saved so that nested clipped boxes can restore it on the way out.
        boolean wasClipping = myIsClipping;
        int x0 = myClip[0], y0 = myClip[1], x1 = myClip[2], y1 = myClip[3];
        clip(dob.myWorldTransform, clipRect);
        renderChildren((DisplayObjectContainer) dob);
        // The box's content is drawn before the scissor is widened again.
        flush();
        myIsClipping = wasClipping;
        myClip[0] = x0;
        myClip[1] = y0;
        myClip[2] = x1;
        myClip[3] = y1;
        // Sets the scissor back to the outer clip, or turns it off when there was none.
        applyClip();
    }

    /**
     * Narrows the scissor to the stage bounds of the rectangle given in the object's coordinates.
     */
    private void clip(float[] wt, Rectangle r) {
        // All four corners are transformed and their bounding box is taken, so a rotated box clips
        // to the axis-aligned area around it.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            float x = (k == 0 || k == 3) ? r.x : r.x + r.width;
            float y = k < 2 ? r.y : r.y + r.height;
            float gx = wt[0] * x + wt[2] * y + wt[4];
            float gy = wt[1] * x + wt[3] * y + wt[5];
            left = Math.min(left, gx);
            right = Math.max(right, gx);
            top = Math.min(top, gy);
            bottom = Math.max(bottom, gy);
        }
        // Rounded outwards so that partly covered pixels stay visible; 10.4 to 20.6 becomes 10 to
        // 21.
        int x0 = (int) Math.floor(left);
        int y0 = (int) Math.floor(top);
        int x1 = (int) Math.ceil(right);
        int y1 = (int) Math.ceil(bottom);
        // Inside an outer clip, the new clip is the intersection of the two.
        if (myIsClipping) {
            x0 = Math.max(x0, myClip[0]);
            y0 = Math.max(y0, myClip[1]);
            x1 = Math.min(x1, myClip[2]);
            y1 = Math.min(y1, myClip[3]);
        }
        myClip[0] = x0;
        myClip[1] = y0;
        // Disjoint areas give zero size and not a negative one: outer x 0 to 50 with inner x 60 to
        // 80 gives x0 = 60, x1 = 50, so right becomes 60 and the width is 0.
        myClip[2] = Math.max(x0, x1);
        myClip[3] = Math.max(y0, y1);
        myIsClipping = true;
        applyClip();
    }

    private void applyClip() {
        if (!myIsClipping) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            return;
        }
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // GL counts y from the bottom of the surface
        int height = myRenderer.getHeight();
        // With a height of 800, a top of 100 and a bottom of 300, the scissor starts at y 500 and
        // is 200 high.
        GLES20.glScissor(myClip[0], height - myClip[3], myClip[2] - myClip[0], myClip[3] - myClip[1]);
    }

    private void addSprite(Sprite sprite) {
        Texture texture = sprite.myTexture;
        BaseTexture baseTexture = null;
        Rectangle frame = null;
        if (texture != null) {
            frame = texture.getFrame();
            baseTexture = texture.getBaseTexture();
            // not loaded yet
            if (frame == null || baseTexture.getWidth() <= 0 || baseTexture.getHeight() <= 0) return;
        }
        else if (sprite.myVertices == null) {
            // a quad without a size
            return;
        }

        int filtering = sprite.getFiltering();
        // A sprite joins the queued batch only if it shares base texture, filtering and blend
        // mode; otherwise the queue is drawn first. Untextured quads batch with each other.
        if (myQuadCount != 0 && (baseTexture != myBatchTexture || filtering != myBatchFiltering || sprite.blendMode != myBatchBlendMode)) {
            flush();
        }
        // A full buffer is drawn before another quad is added.
        if (myQuadCount == MAX_QUADS) {
            flush();
        }
        myBatchTexture = baseTexture;
        myBatchFiltering = filtering;
        myBatchBlendMode = sprite.blendMode;

        // Without a texture, the whole 0 to 1 range is used and the size comes from the sprite's
        // own vertices.
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        float fw = 0, fh = 0;
        if (frame != null) {
            float bw = baseTexture.getWidth();
            float bh = baseTexture.getHeight();
            // Frame pixels become texture coordinates from 0 to 1: a 64-pixel frame at x 128 in a
            // 512-wide texture gives u from 0.25 to 0.375.
            u0 = frame.x / bw;
            v0 = frame.y / bh;
            u1 = (frame.x + frame.width) / bw;
            v1 = (frame.y + frame.height) / bh;
            fw = frame.width;
            fh = frame.height;
        }

        float[] wt = sprite.myWorldTransform;
        float[] lights = sprite.myLights;
        float[] covers = sprite.myCovers;
        float alpha = sprite.myWorldAlpha;
        float[] q = myQuad;
        // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, matching the index
        // order built in the constructor.
        for (int i = 0; i < 4; i++) {
            float x;
            float y;
            // The sprite's own vertices, when present, take the place of the frame rectangle.
            if (sprite.myVertices != null) {
                x = sprite.myVertices[i * 2];
                y = sprite.myVertices[i * 2 + 1];
            }
            else {
                x = (i == 1 || i == 2) ? fw : 0;
                y = i >= 2 ? fh : 0;
            }
            int o = i * FLOATS_PER_VERTEX;
            // The world transform puts each corner in stage space, so a batch needs no per-sprite
            // matrix.
            q[o] = wt[0] * x + wt[2] * y + wt[4];
            q[o + 1] = wt[1] * x + wt[3] * y + wt[5];
            q[o + 2] = (i == 1 || i == 2) ? u1 : u0;
            q[o + 3] = i >= 2 ? v1 : v0;
            int c = i * 4;
            // Light and cover come per corner with four values each; only their alpha parts are
            // scaled by the world alpha.
            q[o + 4] = lights[c];
            q[o + 5] = lights[c + 1];
            q[o + 6] = lights[c + 2];
            q[o + 7] = lights[c + 3] * alpha;
            q[o + 8] = covers[c];
            q[o + 9] = covers[c + 1];
            q[o + 10] = covers[c + 2];
            q[o + 11] = covers[c + 3] * alpha;
        }
        // The position is set for every quad because setAttribute moves it during flush.
        myVertices.position(myQuadCount * 4 * FLOATS_PER_VERTEX);
        myVertices.put(q);
        ++myQuadCount;
    }

    private void flush() {
        if (myQuadCount == 0) return;
        int count = myQuadCount;
        // Cleared before drawing, so the early return for a texture without pixels drops this
        // batch and does not carry it into the next one.
        myQuadCount = 0;

        GLES20.glUseProgram(myProgram);
        // Program, uniforms and blend function are set again on every flush, not cached between
        // batches.
        GLES20.glUniformMatrix4fv(myProjLocation, 1, false, myProjMatrix, 0);
        GLES20.glUniform1i(myTexLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (myBatchTexture != null) {
            // a texture without pixels yet is skipped this frame
            if (!myRenderer.bindTexture(myBatchTexture, myBatchFiltering)) return;
            GLES20.glUniform1f(myTexturedLocation, 1);
        }
        else {
            GLES20.glUniform1f(myTexturedLocation, 0);
        }

        // The output is premultiplied. Normal blending uses ONE, ONE_MINUS_SRC_ALPHA; screen uses
        // ONE, ONE_MINUS_SRC_COLOR, which can only lighten what lies below.
        if (myBatchBlendMode == Sprite.BLEND_SCREEN) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        }
        else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        // Offsets are counted in floats within the 12-float vertex: position at 0, uv at 2, light
        // at 4, cover at 8.
        setAttribute(myPosLocation, 2, 0);
        setAttribute(myUvLocation, 2, 2);
        setAttribute(myLightLocation, 4, 4);
        setAttribute(myCoverLocation, 4, 8);

        myIndices.position(0);
        // Six indices per quad, read from the start of the shared index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count * 6, GLES20.GL_UNSIGNED_SHORT, myIndices);

        ++myFrameDrawCount;
        myFrameQuadCount += count;
    }

    private void setAttribute(int location, int size, int offset) {
        // An attribute the linker removed has location -1 and is skipped.
        if (location < 0) return;
        myVertices.position(offset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, STRIDE, myVertices);
        GLES20.glEnableVertexAttribArray(location);
    }

    private void init() {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        myProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(myProgram, vs);
        GLES20.glAttachShader(myProgram, fs);
        GLES20.glLinkProgram(myProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(myProgram, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the locations are still looked up, and rendering goes on
        // with the program.
        if (status[0] == 0) {
            D.p("RenderCache, program link failed: " + GLES20.glGetProgramInfoLog(myProgram));
        }
        // Shaders that are attached and linked can be deleted here; GL frees them together with
        // the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        myProjLocation = GLES20.glGetUniformLocation(myProgram, "uProj");
        myTexturedLocation = GLES20.glGetUniformLocation(myProgram, "uTextured");
        myTexLocation = GLES20.glGetUniformLocation(myProgram, "uTex");
        myPosLocation = GLES20.glGetAttribLocation(myProgram, "aPos");
        myUvLocation = GLES20.glGetAttribLocation(myProgram, "aUv");
        myLightLocation = GLES20.glGetAttribLocation(myProgram, "aLight");
        myCoverLocation = GLES20.glGetAttribLocation(myProgram, "aCover");
        myIsInitialized = true;
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            D.p("RenderCache, shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

/*
 * Holds the decoded pixels and GL texture name of one texture belonging to a TextureManager.
 * Pixels come either from BitmapManager's cache, keyed by path and assets flag, or from a Bitmap
 * or PixelBuffer the texture owns itself. A null myPath marks the owned case, and
 * releasePixelBuffer uses it to decide whether to release the buffer directly or hand it back to
 * the cache. Each newly selected buffer updates width and height and fires onReload. dispose
 * releases the pixels and unregisters from the manager, once.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import rs.lib.D;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Signal;
import rs.lib.gl.TextureUtil;

public class BaseTexture {
    public static final int MEMORY_POLICY_DEFAULT = 0;
    public static final int MEMORY_POLICY_KEEP = 1;
    public static final int MEMORY_POLICY_FREE = 2;

    private TextureManager myTextureManager;
    public Signal onReload = new Signal();
    public BaseTextureLoadTask.Builder loadTaskBuilder = null;
    /**
     * -1 until a GL texture name is assigned; readPixel attaches this name to the frame buffer.
     */
    public int glTextureName = -1;
    public int dpiId = -1;
    public int filtering = 0;
    public int memoryPolicy = MEMORY_POLICY_DEFAULT;

    public float hackScale = 1;

    private String myPath;
    private boolean myIsAssetsPath = false;
    /**
     * Both stay -1 until a pixel buffer is selected.
     */
    protected int myWidth = -1;
    protected int myHeight = -1;
    private boolean myIsDisposed = false;
    private boolean myRepeatMode = false;
    protected boolean myMipMapGenerated = false;
    private PixelBuffer myPixelBuffer = null;


    protected BaseTexture(TextureManager textureManager) {
        myTextureManager = textureManager;
    }

    protected BaseTexture(TextureManager textureManager, String path, boolean isAssetsPath) {
        this(textureManager);
        myPath = path;
        myIsAssetsPath = isAssetsPath;
        // Only an already cached bitmap is used here, and its requestBitmap call pairs with the
        // releaseBitmap in releasePixelBuffer. When nothing is cached the size stays -1, and
        // loadTaskBuilder is still set so a SimpleTextureLoadTask can be created for this texture.
        PixelBuffer pixelBuffer = BitmapManager.geti().getBitmap(path, isAssetsPath);
        if (pixelBuffer != null) {
            BitmapManager.geti().requestBitmap(path, isAssetsPath);
            selectPixelBuffer(pixelBuffer);
        }
        loadTaskBuilder = new SimpleTextureLoadTask.Builder(this);
    }

    protected BaseTexture(TextureManager textureManager, PixelBuffer pixelBuffer) {
        this(textureManager);
        myPath = null;
        selectPixelBuffer(pixelBuffer);
    }

    protected BaseTexture(TextureManager textureManager, Bitmap bitmap) {
        this(textureManager);
        selectBitmap(bitmap);
    }

    public void dispose() {
        if (myPath != null && myPath.indexOf("burdocks") != -1)
            D.logBurdocksTexture("BaseTexture.dispose(), path=" + myPath);
        // A second dispose logs and returns, so the pixel release and unregistration happen only
        // once.
        if (myIsDisposed) {
            D.severe("texture is already disposed, skipped, path=" + myPath);
            return;
        }
        myIsDisposed = true;
        releasePixelBuffer();
        myTextureManager.unregisterTexture(this);
    }

    public void selectBitmap(Bitmap bitmap) {
        PixelBuffer bp = TextureUtil.createPixelBufferFromBitmap(bitmap);
        // Released before myPath is cleared, so a cached buffer is handed back under its old path.
        // The new buffer is then owned by the texture.
        releasePixelBuffer();
        myPath = null;
        selectPixelBuffer(bp);
    }

    public void setRepeatMode(boolean mode) {
        if (myRepeatMode != mode) {
            myRepeatMode = mode;
        }
    }


    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    public String getPath() {
        return myPath;
    }

    public boolean isAssetsPath() {
        return myIsAssetsPath;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public PixelBuffer getPixelBuffer() {
        return myPixelBuffer;
    }

    /**
     * A null buffer throws here, because its size is read immediately.
     */
    public void selectPixelBuffer(PixelBuffer pixelBuffer) {
        myPixelBuffer = pixelBuffer;
        myWidth = myPixelBuffer.getWidth();
        myHeight = myPixelBuffer.getHeight();
        onReload.dispatch(null);
    }

    protected void releasePixelBuffer() {
        if (myPath == null && myPixelBuffer != null) {
            myPixelBuffer.release();
            myPixelBuffer = null;
        } else if (myPixelBuffer != null) {
            myPixelBuffer = null;
            BitmapManager.geti().releaseBitmap(myPath, myIsAssetsPath);
        }
    }

    public long readPixel(int x, int y) {
        // attach the texture to FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, myTextureManager.requestDefaultFrameBufferName());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, glTextureName, 0);

        // read the texture
        ByteBuffer pixelBuffer = ByteBuffer.allocate(4);
        // Reads one RGBA pixel from the bound frame buffer, whose origin GL places at the
        // bottom-left corner. This requires a current GL context on the calling thread.
        GLES20.glReadPixels(x, y, 1, 1,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Repacks RGBA into ARGB: bytes R=0x11, G=0x22, B=0x33, A=0xFF give 0xFF112233. Masking
        // with 0xff keeps negative bytes from sign-extending into the result.
        long pixel = ((long) (pixelBuffer.get(3) & 0xff) << 24) + ((long) (pixelBuffer.get(0) & 0xff) << 16)
                + ((long) (pixelBuffer.get(1) & 0xff) << 8) + (long) (pixelBuffer.get(2) & 0xff);

        return pixel;
    }


    protected void checkGlError(String op) {
        // glGetError returns one flag per call, so the loop drains and logs every pending error
        // until it yields 0.
        for (int error; (error = GLES20.glGetError()) != 0; ) {
            D.severe(op + ", glError " + error);
        }
    }

    public boolean getRepeatMode() {
        return myRepeatMode;
    }

    public TextureManager getTextureManager() {
        return myTextureManager;
    }
}

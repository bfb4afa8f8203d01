package rs.lib.bitmap;

import java.nio.ByteBuffer;

/**
 * The pixels of one image as RGBA bytes, row after row from the top, as glTexImage2D takes them
 * with GL_RGBA and GL_UNSIGNED_BYTE.
 */
public class PixelBuffer {
    private final int myWidth;
    private final int myHeight;
    private ByteBuffer myPixels;

    public PixelBuffer(int width, int height, ByteBuffer pixels) {
        myWidth = width;
        myHeight = height;
        myPixels = pixels;
    }

    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    /**
     * Null once released.
     */
    public ByteBuffer getPixels() {
        return myPixels;
    }

    /**
     * Drops the pixels so their memory can be reclaimed; the size stays readable.
     */
    public void release() {
        myPixels = null;
    }
}

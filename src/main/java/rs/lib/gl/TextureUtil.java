package rs.lib.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import rs.lib.bitmap.PixelBuffer;

public class TextureUtil {

    /**
     * Copies the bitmap's pixels into a new buffer of RGBA bytes with the colour premultiplied by
     * alpha (as GLUtils.texImage2D uploads a bitmap), for GL_RGBA with GL_UNSIGNED_BYTE. The
     * bitmap itself is left as it is.
     */
    public static PixelBuffer createPixelBufferFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);

        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        for (int color : colors) {
            int a = color >>> 24;
            pixels.put((byte) ((((color >> 16) & 0xff) * a + 127) / 255));
            pixels.put((byte) ((((color >> 8) & 0xff) * a + 127) / 255));
            pixels.put((byte) (((color & 0xff) * a + 127) / 255));
            pixels.put((byte) a);
        }
        pixels.position(0);

        return new PixelBuffer(width, height, pixels);
    }
}

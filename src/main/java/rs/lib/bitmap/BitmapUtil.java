package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class BitmapUtil {

    /**
     * Reads a rectangle of the current GL framebuffer into a new ARGB_8888 bitmap. Needs a
     * current GL context. GL rows run from the bottom, so they are turned over to put the top row
     * first.
     */
    public static Bitmap createBitmapFromOpenGl(int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            int target = (height - 1 - row) * width;
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                int r = buffer.get(i) & 0xff;
                int g = buffer.get(i + 1) & 0xff;
                int b = buffer.get(i + 2) & 0xff;
                int a = buffer.get(i + 3) & 0xff;
                colors[target + col] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }

        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}

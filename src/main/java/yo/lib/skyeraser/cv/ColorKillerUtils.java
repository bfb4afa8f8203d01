/*
 * Java-side pixel helpers for the eraser: unpacking ARGB channels, an RGB match that compares the
 * largest per-channel difference against a static tolerance, a first-row colour average, and a
 * breadth-first flood fill. The fill paints connected pixels whose HSV falls inside the shared
 * HSVThreshold bounds. All state is static: the tolerance, scratch channel arrays, the
 * HSVThreshold (replaced by setThreshold or setHSVThreshold) and the fill's queue and visited
 * flags, which fillClosedArea rebuilds on each call.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class ColorKillerUtils {
    /**
     * Scratch buffers that are overwritten on each call: the first by pixelCompare, the second by
     * processPixel.
     */
    private static int[] ourPixelChannels = new int[4];
    private static int[] ourTempPixelChannels = new int[4];
    private static int ourThreshold = 15;

    private static HSVThreshold ourHSVThreshold = new HSVThreshold(ourThreshold);

    /**
     * Fills chan from the lowest byte up, giving blue, green, red, alpha; 0x80FF4000 becomes
     * [0x00, 0x40, 0xFF, 0x80].
     */
    public static void argbToChannels(int argb, int[] chan) {
        chan[0] = (argb) & 0xFF;
        chan[1] = (argb >> 8) & 0xFF;
        chan[2] = (argb >> 16) & 0xFF;
        chan[3] = (argb >> 24) & 0xFF;
    }

    /**
     * Takes the largest absolute channel difference. With the default tolerance 15, differences
     * {3, 20, 0, 0} give 20, which exceeds 15, so the result is 0 (no match). p2 must be at least
     * as long as p1.
     */
    public static int pixelsCompare(int[] p1, int[] p2) {
        int r = 0;
        for (int i = 0; i < p1.length; i++) {
            int l = Math.abs(p1[i] - p2[i]);
            if (l > r)
                r = l;
        }
        return r <= ourThreshold ? 255 : 0;
    }

    /**
     * Averages only the top row of pixels. Alpha is read with an unsigned shift so values above
     * 0x7F stay positive; without alpha the result is fully opaque.
     */
    public static int getDominantColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int[] line = new int[bitmap.getWidth()];
        bitmap.getPixels(line, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = 0; i < line.length; i++) {
            int c = line[i];
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
            if (hasAlpha)
                a += c >>> 24;
        }
        int sz = line.length;
        return Color.argb(hasAlpha ? a / sz : 0xFF, r / sz, g / sz, b / sz);
    }


    // ---- Advanced pixel filtration section ----
    public static void setThreshold(int t) {
        // The new HSVThreshold has no min/max bounds until its updateThreshold runs.
        ourThreshold = t;
        ourHSVThreshold = new HSVThreshold(t);

    }

    /**
     * State shared by the fill helpers; state marks pixels already queued, so each pixel enters
     * the queue at most once.
     */
    private static Queue<Integer> nextPixels;
    private static boolean state[];

    private static void addNextPixel(int i) {
        if (state[i])
            return;
        nextPixels.add(i);
        state[i] = true;

    }

    /**
     * Breadth-first flood fill over 4-connected neighbours, starting at point. Pixels that fail
     * the HSV bound test are neither painted nor expanded. If the seed itself fails, nothing is
     * painted.
     */
    public static void fillClosedArea(Point point, Bitmap imgBitmap, Bitmap resBitmap, Bitmap excludeBitmap, int maskColor) {
        int width = imgBitmap.getWidth();
        int height = imgBitmap.getHeight();

        int[] imgPixels = new int[imgBitmap.getWidth() * imgBitmap.getHeight()];
        imgBitmap.getPixels(imgPixels, 0, width, 0, 0, width, height);

        int[] resPixels = new int[imgPixels.length];
        // Clearing to 0 first means every pixel the fill does not reach stays transparent in the
        // result.
        resBitmap.eraseColor(0);
        resBitmap.getPixels(resPixels, 0, width, 0, 0, width, height);

        // Left all zero when there is no exclude bitmap, so no pixel is skipped. Every bitmap must
        // match the image's width and height.
        int[] excludePixels = new int[imgBitmap.getWidth() * imgBitmap.getHeight()];
        if (excludeBitmap != null)
            excludeBitmap.getPixels(excludePixels, 0, width, 0, 0, width, height);

        state = new boolean[imgPixels.length];

        nextPixels = new LinkedList<Integer>();

        //default seed color
        int color = imgPixels[point.y * width + point.x];
        float[] hsv = new float[3];
        float[] pixelHsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Add first element to indicate the next working pixels.
        addNextPixel(point.y * width + point.x);

        // A queued index decodes row-major: with width 100, index 250 is x 50, y 2.
        while (!nextPixels.isEmpty()) {
            int pixelIndex = nextPixels.remove();
            int x = pixelIndex % width;
            int y = pixelIndex / width;
            color = imgPixels[pixelIndex];
            Color.colorToHSV(color, pixelHsv);

            if (!pixelsCompareAdvanced(pixelHsv, hsv))
                continue;

            if (y - 1 >= 0) {
                addNextPixel(pixelIndex - width);
            }
            if (x - 1 >= 0) {
                addNextPixel(pixelIndex - 1);
            }
            if (x + 1 < width) {
                addNextPixel(pixelIndex + 1);
            }
            if ((y + 1) < height) {
                addNextPixel(pixelIndex + width);
            }

            // Excluded pixels still pass the fill on to their neighbours; they are only left
            // unpainted.
            if (excludePixels[pixelIndex] != 0) {
                continue;
            }
            resPixels[pixelIndex] = maskColor;

        }
        resBitmap.setPixels(resPixels, 0, width, 0, 0, width, height);
    }


    /**
     * Each channel is checked against inclusive absolute bounds, with no wrapping around 360 for
     * hue.
     */
    private static boolean pixelsCompareAdvanced(float[] p1, float[] p2) {
        HSVThreshold hsv = ourHSVThreshold;
        boolean res1 = p1[0] >= hsv.getMyMinHsv()[0] && p1[0] <= hsv.getMyMaxHsv()[0];
        boolean res2 = p1[1] >= hsv.getMyMinHsv()[1] && p1[1] <= hsv.getMyMaxHsv()[1];
        boolean res3 = p1[2] >= hsv.getMyMinHsv()[2] && p1[2] <= hsv.getMyMaxHsv()[2];
        return res1 && res2 && res3;
    }

    /**
     * Reads pixel (x, y) of a row-major array of width w and reports whether it matches c under
     * the RGB tolerance.
     */
    private static boolean pixelCompare(int[] p, int w, int x, int y, int[] c) {
        argbToChannels(p[y * w + x], ourPixelChannels);
        int res = pixelsCompare(c, ourPixelChannels);
        return res > 0;
    }

    private static void setColor(int[] pixels, int w, int x, int y, int color) {
        pixels[y * w + x] = color;
    }

    /**
     * Returns false only for a matching pixel whose hidden entry is nonzero. A matching visible
     * pixel is painted with color; a non-matching pixel leaves dst unchanged and returns true.
     */
    private static boolean processPixel(int x, int y, int w, int[] pixels, int[] c, int[] hidden, int[] dst, int color) {
        int i = y * w + x;
        argbToChannels(pixels[i], ourTempPixelChannels);
        int res = pixelsCompare(ourTempPixelChannels, c);
        if (res > 0) {
            if (hidden[i] != 0) {
                return false;
            }
            dst[i] = color;
        }
        return true;
    }

    public static HSVThreshold getHSVThreshold() {
        return ourHSVThreshold;
    }

    /**
     * ColorKiller passes its own object here, so later changes to that object also apply to the
     * fill.
     */
    public static void setHSVThreshold(HSVThreshold hsv) {
        ourHSVThreshold = hsv;
    }

}

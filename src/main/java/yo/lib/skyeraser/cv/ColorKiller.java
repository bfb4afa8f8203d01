/*
 * Builds erase masks for a photo by painting matching pixels in the mask colour, using either
 * native code from the "hsv" library or the Java flood fill in ColorKillerUtils. The cut methods
 * other than cutClosedArea return false and leave the mask alone while no photo is set. Most of
 * them first swap in a fresh bitmap the size of the current mask, so setMask must run before any
 * cut. Threshold changes reach both paths: the hue, saturation and value setters push their triple
 * to native code, while setCompositeThreshold and updateThreshold also hand the shared
 * HSVThreshold to ColorKillerUtils.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Point;

public class ColorKiller {
    private static final String TAG = ColorKiller.class.getCanonicalName();

    static {
        // Runs once when the class is first initialised; every native method below needs this
        // library loaded.
        System.loadLibrary("hsv");
    }

    /**
     * Only the first entry is read, by getColorRange, which returns 40.
     */
    public final static int[] COLOR_RANGE = new int[]{40, 10, 10};

    /**
     * Each cut method passes the mask colour as the final int argument of these native calls.
     */
    private native void processColor(Bitmap image, Bitmap dest, int c, int w);

    private native void processColors(Bitmap image, Bitmap dest, int[] c, int w);

    private native void processColorExclusive(Bitmap image, Bitmap dest, Bitmap exclude, int c, int w);

    private native void processHsvColors(Bitmap image, Bitmap dest, int[] c, int w);

    private native void processHsvPoints(Bitmap image, Bitmap dest, int[] x, int[] y, int w);

    private native void processHsv(Bitmap image, Bitmap dest, Bitmap exclude, int row, int col, int w);

    private native void updateThresholdValues(float h, float s, float v);

    private native void updateCompositeThreshold(int compositeThreshold);

    private native void updateHSVThresholds(float minH, float maxH, float minS, float maxS, float minV, float maxV);

    float THRESHOLD_H = 15;
    float THRESHOLD_S = 0.8f;
    float THRESHOLD_V = 0.8f;


    private Bitmap myPhoto;
    private Bitmap myMask;
    private Bitmap myExcludeMask;
    private final int myMaskColor;
    /**
     * These defaults (70, 0.15, 70) reach native code from the constructor through
     * updateThresholdValues.
     */
    private float myHue = 70;
    private float mySaturation = 0.15f;
    private float myValue = 70;
    private float[] mySourceColor;
    private int myCompositeThreshold = 50;
    /**
     * Field initialisers run in order, so this object is built from the composite threshold of 50
     * set just above.
     */
    private HSVThreshold myHSVThreshold = new HSVThreshold(myCompositeThreshold);

    public ColorKiller(int maskColor) {
        myMaskColor = maskColor;
        updateThresholdValues();
    }

    public int getCompositeThreshold() {
        return myCompositeThreshold;
    }

    /**
     * Example: 50 gives an HSVThreshold with hue 50, saturation 0.2 and value 0.25, and its
     * getValue reports 63.75 on the 0–255 scale. The native hue, saturation and value triple is
     * overwritten with these, replacing whatever setHue, setSaturation or setValue last sent. Its
     * min/max bounds stay unset until updateThreshold is called.
     */
    public void setCompositeThreshold(int compositeThreshold) {
        myCompositeThreshold = compositeThreshold;
        updateCompositeThreshold(compositeThreshold);
        myHSVThreshold = new HSVThreshold(myCompositeThreshold);
        updateThresholdValues(myHSVThreshold.getHue(), myHSVThreshold.getSaturation(),
                myHSVThreshold.getValue());

        // For Java
        ColorKillerUtils.setHSVThreshold(myHSVThreshold);
    }

    public boolean cutPixels(float x, float y) {
        if (myPhoto == null)
            return false;
        int h = myPhoto.getHeight();
        int w = myPhoto.getWidth();
        // Casting truncates toward zero, so a touch at (12.9, 4.7) samples column 12, row 4.
        int row = (int) y;
        int col = (int) x;

        // Bounds come from the photo, while the new mask below takes its size from the existing
        // mask.
        if (row < 0 || row >= h || col < 0 || col >= w)
            return false;

        // A new blank ARGB_8888 bitmap replaces the mask, so this result holds only the latest cut
        // and not earlier ones.
        myMask = Bitmap.createBitmap(myMask.getWidth(), myMask.getHeight(), Bitmap.Config.ARGB_8888);
        if (myExcludeMask != null)
            processHsv(myPhoto, myMask, myExcludeMask, row, col, myMaskColor);
        else
            processHsv(myPhoto, myMask, null, row, col, myMaskColor);
        return true;
    }

    public boolean cutPixels(int[] c) {
        if (myPhoto == null)
            return false;

        myMask = Bitmap.createBitmap(myMask.getWidth(), myMask.getHeight(), Bitmap.Config.ARGB_8888);
        processColors(myPhoto, myMask, c, myMaskColor);
        return true;
    }

    public boolean cutPixels(int c, boolean isExclusive) {
        if (myPhoto == null)
            return false;

        myMask = Bitmap.createBitmap(myMask.getWidth(), myMask.getHeight(), Bitmap.Config.ARGB_8888);
        // The exclusive native path runs only when an exclude mask exists and the caller asks for
        // it; otherwise the exclude mask is ignored.
        if (myExcludeMask != null && isExclusive)
            processColorExclusive(myPhoto, myMask, myExcludeMask, c, myMaskColor);
        else
            processColor(myPhoto, myMask, c, myMaskColor);
        return true;
    }

    /**
     * Delegates to the Java flood fill seeded at point. Point must lie inside the photo because it
     * indexes the pixel array directly, and the fill uses the bounds last set through
     * updateThreshold.
     */
    public void cutClosedArea(Point point) {
        myMask = Bitmap.createBitmap(myMask.getWidth(), myMask.getHeight(), Bitmap.Config.ARGB_8888);
        ColorKillerUtils.fillClosedArea(point, myPhoto, myMask, myExcludeMask, myMaskColor);
    }

    public boolean cutPixels(int[] x, int[] y) {
        if (myPhoto == null)
            return false;

        // Unlike the other cut methods, this one builds from the current mask's bitmap rather than
        // from a new blank one of its size.
        myMask = Bitmap.createBitmap(myMask);
        processHsvPoints(myPhoto, myMask, x, y, myMaskColor);
        return true;
    }

    public Bitmap getPhoto() {
        return myPhoto;
    }

    public void setPhoto(Bitmap photo) {
        myPhoto = photo;
    }

    public Bitmap getMask() {
        return myMask;
    }

    public void setMask(Bitmap mask) {
        myMask = mask;
    }

    public float[] getSourceColor() {
        return mySourceColor;
    }

    public int getColorRange() {
        return COLOR_RANGE[0];
    }

    private void updateThresholdValues() {
        updateThresholdValues(getHue(), getSaturation(), getValue());
    }

    public float getHue() {
        return myHue;
    }

    public void setHue(float hue) {
        myHue = hue;
        updateThresholdValues();
    }

    public float getSaturation() {
        return mySaturation;
    }

    public void setSaturation(float saturation) {
        mySaturation = saturation;
        updateThresholdValues();
    }

    public float getValue() {
        return myValue;
    }

    public void setValue(float value) {
        myValue = value;
        updateThresholdValues();
    }


    public void setExcludeMask(Bitmap excludeMask) {
        myExcludeMask = excludeMask;
    }

    /**
     * Mutates the shared threshold object in place, so ColorKillerUtils sees the new bounds
     * through the same reference. Native code then receives the six bounds in the order min/max
     * hue, min/max saturation, min/max value.
     */
    public void updateThreshold(int pixelColor) {
        HSVThreshold hsvThreshold = myHSVThreshold;
        // Process Java-specific parts.
        hsvThreshold.updateThreshold(pixelColor);
        // For Java
        ColorKillerUtils.setHSVThreshold(hsvThreshold);
        // Process C-specific parts.
        updateHSVThresholds(hsvThreshold.getMyMinHsv()[0], hsvThreshold.getMyMaxHsv()[0],
                hsvThreshold.getMyMinHsv()[1], hsvThreshold.getMyMaxHsv()[1],
                hsvThreshold.getMyMinHsv()[2], hsvThreshold.getMyMaxHsv()[2]);
    }
}

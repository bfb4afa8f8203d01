/*
 * Turns a 0–100 threshold into colour tolerances of two kinds. The first is fixed hue, saturation
 * and value radii set at construction, which fitsThreshold checks around a reference colour with
 * hue wrapping at 360. The second is absolute min/max HSV bounds that updateThreshold computes
 * around one sampled pixel. The bound arrays are null until updateThreshold runs, so readers of
 * getMyMinHsv and getMyMaxHsv need it called first.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.D;

public class HSVThreshold {
    private float[] myMinHsv;
    private float[] myMaxHsv;

    private final float MAX_GREY_SATURATION = 0.07f;
    private final float MAX_EXTENDED_GREY_SATURATION = 0.2f;
    private final float MIN_GREY_VALUE = 0.85f;

    private final float MAX_SATURATION = 1;
    private final float MIN_SATURATION = 0;
    private final float MAX_VALUE = 1;
    private final float MIN_VALUE = 0;
    private final float MAX_HUE = 360;
    private final float MIN_HUE = 0;
    private final float MAX_HUE_DELTA = MAX_HUE - 350;


    private final float myThresholdFactor;

    public HSVThreshold(int threshold) {
        // Example: threshold 50 gives factor 0.5, a hue radius of 50, a value radius of 0.25 and a
        // saturation radius of 0.2.
        myThresholdFactor = threshold / 100f;
        myHue = 50;
        myValue = 0.5f*myThresholdFactor;
        mySaturation = 0.2f;

    }

    public boolean fitsThreshold(float[] hsv, float[] pixelHsv) {
        boolean h = fits_in_threshold_cyclic(hsv[0], pixelHsv[0], myHue, MAX_HUE);

        boolean s = fits_in_threshold(hsv[1], pixelHsv[1], mySaturation);
        boolean v = fits_in_threshold(hsv[2], pixelHsv[2], myValue);

        return h && s && v;
    }

    /**
     * Example: a reference of 355 with delta 50 gives min 305 and max 45 after wrapping; because
     * min exceeds max, hues of at least 305 or at most 45 match.
     */
    boolean fits_in_threshold_cyclic(float hsv, float colorHsv, float delta, float max) {
        float min_hue = colorHsv - delta;
        if (min_hue < MIN_HUE)
            min_hue += max;
        float max_hue = colorHsv + delta;
        if (max_hue > max)
            max_hue -= max;
        if (min_hue < max_hue)
            return hsv >= min_hue && hsv <= max_hue;
        else if (min_hue > max_hue) {
            // check not in absent range
            return hsv >= min_hue || hsv <= max_hue;
        } else {
            // Reached when both ends wrap to the same angle, as with a reference of 10 and delta
            // 180, which gives 190 twice; then only hues within 1 degree of the reference match.
            return Math.abs(hsv - colorHsv) < 1;
        }
    }

    boolean fits_in_threshold(float hsv, float colorHsv, float delta) {
        return (Math.abs(hsv - colorHsv) <= delta);
    }


    public float getHue() {
        return myHue;
    }

    public float getSaturation() {
        return mySaturation;
    }

    /**
     * Scales the 0–1 radius to the 0–255 range; 0.25 becomes 63.75.
     */
    public float getValue() {
        return myValue * 255;
    }

    public void updateThreshold(int pixelColor) {
        parUpdateThreshold(pixelColor);
    }

    private void parUpdateThreshold(int pixelColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(pixelColor, hsv);
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        // Assuming tolerance in [0;1], h in [0;360], s,v - [0;1]
        float tolerance = myThresholdFactor;
        D.p("pixel h=" + h + ", s=" + s + ", v=" + v);
        D.p("tolerance=" + tolerance);
        // Near-grey pixels (saturation below 0.07) accept any hue and a fixed saturation radius of
        // 0.07. Coloured pixels get a hue radius of 20 and a saturation radius that grows with
        // their saturation.
        float hr = s < MAX_GREY_SATURATION ? MAX_HUE : 20;
        float sr = s < MAX_GREY_SATURATION ? MAX_GREY_SATURATION : s * tolerance * 1 + 0.01f;
        // Min/max values here.
        float vr = tolerance * 0.3f + 0.02f;
        D.p("sr=" + sr+", vr="+vr);

        // Example with tolerance 0.5 and pixel (200, 0.6, 0.8): the radii are 20, 0.31 and 0.17,
        // so the bounds are [180, 0.29, 0.63] to [220, 0.91, 0.97]. New arrays are built on each
        // call, so arrays returned earlier are not changed.
        myMinHsv = new float[3];
        myMinHsv[0] = Math.max(0, h - hr);
        myMinHsv[1] = Math.max(0, s - sr);
        myMinHsv[2] = Math.max(0, v - vr);

        myMaxHsv = new float[3];
        myMaxHsv[0] = Math.min(MAX_HUE, h + hr);
        myMaxHsv[1] = Math.min(1, s + sr);
        myMaxHsv[2] = Math.min(1, v + vr);

        D.p("myMinHsv=" + Arrays.toString(myMinHsv));
        D.p("myMaxHsv=" + Arrays.toString(myMaxHsv));

    }

    public float[] getMyMinHsv() {
        return myMinHsv;
    }

    public float[] getMyMaxHsv() {
        return myMaxHsv;
    }

    /**
     * Radii fixed by the constructor; fitsThreshold reads them, and getHue, getSaturation and
     * getValue return them.
     */
    private float myHue;
    private float myValue;
    private float mySaturation;


}

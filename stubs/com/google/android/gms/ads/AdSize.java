package com.google.android.gms.ads;

/**
 * Stands in for Google's banner sizes (Google Mobile Ads), which can't be had here: width and height in dp; the
 * smart banner takes the full width (-1) and 50 dp.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Draws a crop-preview overlay: left, top and right bars as wide as the frame padding, plus a HUD
 * bitmap scaled once into a cached bitmap. The bars use SRC_ATOP, so they tint only pixels already
 * drawn beneath them. The constructor must set bounds before prepareScaledHud and configureFrames,
 * because both read the view size or getBounds(). getUndisclosedSize reports how much of the inner
 * area the HUD leaves uncovered, and recycle frees both bitmaps.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import rs.lib.pixi.Size;
import rs.lib.util.DeviceUtils;

import yo.lib.R;

public class PreviewFrameLayer extends Drawable {

    public static final String LOG_TAG = "PreviewFrameLayer";

    private final Bitmap myHudBitmap;
    private Bitmap myScaledHudBitmap;
    private Canvas myScaledHudCanvas; //for caching

    private RectF myHudDestRect;
    private RectF myHudSrcRect;
    private Matrix myHudMatrix;
    private float myLandscapeHudHeight;

    private final int myCurrentOrientation;
    private final boolean myIsTablet;
    private final int myFramePadding;
    private final LayersCoordinator myCoordinator;
    private final Paint myFramePaint;
    private final Rect myLeftFrame;
    private final Rect myTopFrame;
    private final Rect myRightFrame;

    /**
     * A height in dp, converted to pixels at construction by multiplying by the screen density.
     */
    private static final float PHONE_LANDSCAPE_HUD_HEIGHT = 54.85f;

    public PreviewFrameLayer( Context context, LayersCoordinator coordinator, int orientation, Bitmap hudBitmap,
                              Rect bounds ) {
        int frameColor = ContextCompat
                .getColor(context, R.color.crop_preview_frame_color);
        // Must come before configureFrames, which sizes every bar from getBounds().
        setBounds(bounds);
        myIsTablet = DeviceUtils.isTable(context);
        myFramePaint = new Paint();
        myFramePaint.setColor(frameColor);
        myFramePaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_ATOP));
        myFramePaint.setStyle(Paint.Style.FILL);
        myFramePaint.setAntiAlias(true);
        myFramePadding = coordinator.getFramePadding();
        // configureFrames later overwrites all four edges of each of these rects.
        myLeftFrame = new Rect(0, 0, myFramePadding, myFramePadding);
        myTopFrame = new Rect(0, 0, myFramePadding, myFramePadding);
        myRightFrame = new Rect(myFramePadding, 0, myFramePadding,
                myFramePadding);
        myCoordinator = coordinator;
        myCurrentOrientation = orientation;
        myHudBitmap = hudBitmap;
        myHudSrcRect = new RectF(0, 0, myHudBitmap.getWidth(), myHudBitmap
                .getHeight());
        myHudMatrix = new Matrix();
        myHudDestRect = new RectF();
        myLandscapeHudHeight = PHONE_LANDSCAPE_HUD_HEIGHT * context.getResources().getDisplayMetrics().density;
        prepareScaledHud();
        configureFrames();
    }

    /**
     * The top bar spans only between the side bars, so no area is painted twice. Example: bounds
     * 1080x1920 and padding 40 give left (0,0,40,1920), top (40,0,1040,40) and right
     * (1040,0,1080,1920).
     */
    private void configureFrames() {
        myLeftFrame.left = 0;
        myLeftFrame.top = 0;
        myLeftFrame.right = myFramePadding;
        myLeftFrame.bottom = getBounds().height();
        myTopFrame.left = myFramePadding;
        myTopFrame.top = 0;
        myTopFrame.right = getBounds().width() - myFramePadding;
        myTopFrame.bottom = myFramePadding;
        myRightFrame.left = getBounds().width() - myFramePadding;
        myRightFrame.top = 0;
        myRightFrame.bottom = getBounds().height();
        myRightFrame.right = getBounds().width();
    }

    /**
     * The null check makes the scaling run only once; later size changes don't rebuild the cache.
     */
    private void prepareScaledHud() {
        if (myScaledHudBitmap == null) {
            myHudMatrix.reset();
            myHudDestRect.left = 0;
            myHudDestRect.top = 0;
            Size cropViewSize = myCoordinator.getViewSize();
            myHudDestRect.right = cropViewSize.width
                    - myFramePadding * 2;
            // Only one padding is subtracted from the height because there is no bottom bar.
            myHudDestRect.bottom = cropViewSize.height - myFramePadding;
            // The float size is truncated to whole pixels for the bitmap.
            myScaledHudBitmap = Bitmap.createBitmap((int) myHudDestRect
                    .width(), (int) myHudDestRect
                    .height(), Bitmap.Config.ARGB_8888);
            myScaledHudCanvas = new Canvas(myScaledHudBitmap);
            myScaledHudCanvas.drawColor(0);
            // START keeps the HUD's aspect ratio and aligns it top-left, so the HUD may fill the
            // full width but not the full height.
            myHudMatrix.setRectToRect(myHudSrcRect, myHudDestRect,
                    Matrix.ScaleToFit.START);
            myScaledHudCanvas.setMatrix(myHudMatrix);
            myScaledHudCanvas.drawBitmap(myHudBitmap, 0, 0, null);
        }
    }

    @Override
    public void draw( Canvas canvas ) {
        canvas.drawRect(myLeftFrame, myFramePaint);
        canvas.drawRect(myTopFrame, myFramePaint);
        canvas.drawRect(myRightFrame, myFramePaint);
        // Offsetting by the padding places the cached HUD just inside the left and top bars.
        canvas.drawBitmap(myScaledHudBitmap, myFramePadding,
                myFramePadding, null);
    }

    @Override
    public void setAlpha( int alpha ) {
    }

    @Override
    public void setColorFilter( ColorFilter cf ) {
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT, since the bars only tint existing pixels and the interior stays clear.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Also recycles the HUD bitmap that was passed into the constructor.
     */
    public void recycle() {
        if (myHudBitmap != null) {
            myHudBitmap.recycle();
        }
        if (myScaledHudBitmap != null) {
            myScaledHudBitmap.recycle();
        }
    }

    /**
     * returns undisclosed out of inner frame size
     */
    public Size getUndisclosedSize() {
        Size result = new Size();
        // Example: a 100x50 HUD in a 1000x1880 destination scales by min(10, 37.6) = 10, giving a
        // 500 px tall HUD and a result height of 1380.
        if (myIsTablet
                || myCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            RectF hudSrc = new RectF(myHudSrcRect);
            myHudMatrix.mapRect(hudSrc);
            result.height = myHudDestRect.height()
                    - hudSrc.height();
        } else {
            // On a landscape phone, the height is the bounds height minus the top padding minus
            // the fixed HUD height.
            result.height = myLeftFrame.height() - myTopFrame.height()
                    - myLandscapeHudHeight;
        }
        // This is the bounds width minus both side paddings.
        result.width = getBounds().width() - myLeftFrame.width() - myRightFrame.width();
        return result;
    }

}

/*
 * Interactive crop view that shows a photo beneath a preview-frame overlay and lets the user pan
 * and scale it. The view, a PhotoLayer and a PreviewFrameLayer share one LayersCoordinator, which
 * holds view size, bitmap size, crop, scale and pivot. The crop getters read from it. setup() must
 * run before touches are handled, and onSizeChanged runs it again so layouts are rebuilt at the
 * new size. Drawing stacks a frame filled with the photo's dominant colour, then the photo, then
 * the overlay.
 */
package yo.lib.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.pixi.Size;
import rs.lib.util.DeviceUtils;

import yo.lib.skyeraser.cv.ColorKillerUtils;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

public class CropImageView extends View implements PhotoLayer.PhotoEventListener {
    private static final String LOG_TAG = "CropImageView";

    /**
     * Shared geometry state, handed to both layers in setup so that all three objects read the
     * same values.
     */
    private LayersCoordinator myLayersCoordinator = new LayersCoordinator(this);

    private PreviewFrameLayer myPreviewFrameLayer;

    private PhotoLayer myPhotoLayer;

    /**
     * Assigned in setup and not read in this view.
     */
    private int mySmallestWidth;
    private Bitmap myHudBitmap;
    private boolean isSetupDone = false;
    private Rect myLandscapeFrame;
    private Paint myLandscapeFramePaint;
    /**
     * Used by getHudImagePath and by the setup that onSizeChanged triggers; setup overwrites it
     * with its own argument.
     */
    private int myCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
    private Bitmap myPhoto;
    private int myDominantColor = Color.WHITE;
    private CropEventListener myCropEventListener;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        myLandscapeFramePaint = new Paint();
        myLandscapeFramePaint.setColor(myDominantColor);
        myLandscapeFramePaint.setStyle(Paint.Style.FILL);
        myLandscapeFramePaint.setAntiAlias(true);
    }

    public void setCurrentOrientation(int orientation) {
        myCurrentOrientation = orientation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.v(LOG_TAG, "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);
        // The coordinator gets the new size before setup, and setup reads view dimensions for the
        // overlay and frame.
        myLayersCoordinator.setViewSize(w, h);

        if (myPhoto != null) {

            setup(myPhoto, myCurrentOrientation);
        } else {

            Logger.v(LOG_TAG, "onSizeChanged: photo NOT set yet");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (myPreviewFrameLayer != null) {

            myPreviewFrameLayer.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // myLandscapeFrame is created only in setup, and myPhoto is set there too, so a non-null
        // photo means the frame exists.
        if (myPhoto != null && myLandscapeFramePaint != null) {
            canvas.drawRect(myLandscapeFrame, myLandscapeFramePaint);
        }

        if (myPhotoLayer != null) {

            myPhotoLayer.onDraw(canvas);
        }

        if (myPreviewFrameLayer != null) {
            myPreviewFrameLayer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while the coordinator is locked or before setup, since myPhotoLayer
        // does not exist until setup runs.
        if (myLayersCoordinator.isLocked()) {
            return false;
        }

        if (!isSetupDone) {

            return false;
        }

        return myPhotoLayer.onTouchEvent(event);
    }

    /**
     * On an IOException the HUD bitmap keeps its previous value, which is null before the first
     * successful load.
     */
    private void loadHud(Context context) {
        InputStream is = null;
        try {

            is = context.getAssets().open(getHudImagePath());
            myHudBitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {

            Logger.e(LOG_TAG, "loadHud: error %s", e);
        } finally {
            if (is != null) {

                try {
                    is.close();
                } catch (IOException ignore) {

                }
            }
        }
    }

    /**
     * Picks the HUD asset by orientation and tablet check; an undefined orientation falls back to
     * the portrait phone image.
     */
    private String getHudImagePath() {
        String path;
        switch (myCurrentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:

                if (DeviceUtils.isTable(getContext())) {

                    path = "hud/hud_tablet.png";
                } else {

                    path = "hud/hud_phone.png";
                }

                break;

            case Configuration.ORIENTATION_LANDSCAPE:

                if (DeviceUtils.isTable(getContext())) {

                    path = "hud/hud_tablet_landscape.png";
                } else {

                    path = "hud/hud_phone_landscape.png";
                }

                break;

            default:

                path = "hud/hud_phone.png";

                break;
        }

        return path;
    }

    /**
     * Rebuilds both layers from scratch for the given photo. The HUD is loaded before the
     * PreviewFrameLayer that takes it. The overlay's undisclosed size is pushed into the
     * coordinator before the PhotoLayer is built with that coordinator. isSetupDone and myPhoto
     * are set only at the end, which enables touch handling and drawing.
     */
    public void setup(Bitmap photo, int orientation) {
        Logger.v(LOG_TAG, "setup: orientation=%d", orientation);

        myCurrentOrientation = orientation;

        myDominantColor = ColorKillerUtils.getDominantColor(photo);
        myLandscapeFramePaint.setColor(myDominantColor);
        myLayersCoordinator.setBitmapSize(photo.getWidth(), photo.getHeight());

        mySmallestWidth = DeviceUtils.getSmallestWidth(getContext());

        loadHud(getContext());
        myPreviewFrameLayer = new PreviewFrameLayer(getContext(), myLayersCoordinator, orientation, myHudBitmap,
                new Rect(0, 0, getWidth(), getHeight()));

        Size viewUndisclosedSize = myPreviewFrameLayer.getUndisclosedSize();
        myLayersCoordinator.setViewUndisclosedSize(viewUndisclosedSize);

        myPhotoLayer = new PhotoLayer(getContext(), myLayersCoordinator, photo);
        myPhotoLayer.setPhotoEventListener(this);

        // Frame inset by the coordinator's padding on the top, left and right, while extending to
        // the view's bottom edge.
        myLandscapeFrame = new Rect();
        myLandscapeFrame.top = myLayersCoordinator.getFramePadding();
        myLandscapeFrame.left = myLayersCoordinator.getFramePadding();
        myLandscapeFrame.right = getWidth() - myLayersCoordinator.getFramePadding();
        myLandscapeFrame.bottom = getHeight();

        isSetupDone = true;
        myPhoto = photo;

        invalidate();
    }

    public Rect getCrop() {

        return myLayersCoordinator.getCrop();
    }

    /**
     * @return undisclosed space size in image px.
     */
    public Size getUndisclosedSize() {

        // Takes the overlay's undisclosed size in view pixels and overwrites both fields of that
        // Size with photo-pixel values from the coordinator. This relies on setup having created
        // myPreviewFrameLayer.
        Size previewUndisclosedSize = myPreviewFrameLayer.getUndisclosedSize();
        previewUndisclosedSize.height = myLayersCoordinator.convertToPhotoPx(previewUndisclosedSize.height);
        previewUndisclosedSize.width = myLayersCoordinator.convertToPhotoPx(previewUndisclosedSize.width);
        return previewUndisclosedSize;
    }

    /**
     * @return (pivotX, pivotY) - coordinates of rotation pivot inside photo drawed on screen at
     * scale = 1f;
     */
    public PointF getPhotoPivot() {

        return myLayersCoordinator.getPhotoPivot();
    }

    /**
     * @return scale of photo that was applied by user.
     */
    public float getPhotoScale() {

        return myLayersCoordinator.getPhotoScale();
    }

    public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo orientationInfo) {
        Logger.v(LOG_TAG, "setLandscapeOrientationInfo: info=%s", orientationInfo);

        myLayersCoordinator.setLandscapeOrientationInfo(orientationInfo);
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.v(LOG_TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        myLayersCoordinator.setRealPhotoSampleSize(realPhotoSampleSize);
    }

    /**
     * Called by the photo layer on scaling; relays the event only when a crop listener has been
     * set.
     */
    @Override
    public void onPhotoScale() {
        if (myCropEventListener != null) {

            myCropEventListener.onImageScale();
        }
    }

    public void setCropEventListener(CropEventListener cropEventListener) {
        myCropEventListener = cropEventListener;
    }

    public interface CropEventListener {
        void onImageScale();
    }
}

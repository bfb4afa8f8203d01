/*
 * Maps a bitmap onto a view through a bitmap-to-screen matrix and keeps the bitmap covering a crop
 * frame that sits at the bottom of the view. A caller hands in a position matrix with
 * submitPositionMatrix, which stores it together with its inverse. The frame rectangle, view size
 * and bitmap size from the setters drive the checks in isPositionMatrixOk and the corrections in
 * getCorrectScaleMatrix and getCorrectMoveMatrix. The stored matrix and its inverse then carry the
 * frame into bitmap coordinates for getCrop, getFrameRectOnBitmap and getPhotoPivot, and the
 * sample size scales those results back to full photo pixels. A lock flag stays raised while an
 * animation started through startAnimation runs.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import rs.lib.pixi.Size;

import yo.lib.skyeraser.utils.Logger;
import yo.lib.skyeraser.utils.ScalingUtils;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Coordinates given by the touch handler (screen coordinates) need to be
 * recalculated for bitmapPath and be recalculated after changes of bitmapPath.
 * Also some draw property changes need to be shared across the layers drawers,
 * i.e. the visible area.
 * <p/>
 * This class stores and recalculated the explicitly needed values as described
 * above.
 */
public class LayersCoordinator {
    private final static String LOG_TAG = "LayersCoordinator";
    /**
     * Five millimetres converted to pixels for this display. It is used as the left, top and right
     * margin of the start frame and of the start photo target.
     */
    private final int frameNewPadding;
    private final View baseView;
    /**
     * Holds the last submitted position matrix; scr2BmpMatrix is its inverse, and
     * submitPositionMatrixInternal updates both together.
     */
    private final Matrix bmp2ScrMatrix = new Matrix();
    private final Matrix scr2BmpMatrix = new Matrix();
    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();
    /**
     * Scratch objects shared by several methods, which overwrite them on every call, so their
     * contents are only meaningful inside a single call.
     */
    private final Rect reuseRect = new Rect();
    private final RectF reuseRectF = new RectF();
    private final RectF reuseRectF2 = new RectF();
    /**
     * Ten millimetres in pixels: the bitmap top must stay at least this far above the frame
     * bottom.
     */
    private final int minimalVisibleImageHeight;
    private int viewWidth;
    private int viewHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private boolean locked;
    private GetCurrentMatrixCallback currentMatrixCallback;
    private Size myViewUndisclosedSize;
    private LandscapeInfo.OrientationInfo myLandscapeOrientationInfo;
    private Matrix myTempScalePositionMatrix;
    private Matrix myTempMovePositionMatrix;
    /**
     * Ratio between the full photo and the loaded bitmap. It starts at 1, so the photo conversions
     * leave values unchanged until it is set.
     */
    private int myRealPhotoSampleSize;

    /**
     * Lets submitPositionMatrix log only when the validity result changes.
     */
    private boolean myLastPositionMatrixStatus = false;

    public LayersCoordinator(View baseView) {
        myTempScalePositionMatrix = new Matrix();
        myTempMovePositionMatrix = new Matrix();
        myRealPhotoSampleSize = 1;

        this.baseView = baseView;

        frameNewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, baseView.getContext().getResources().getDisplayMetrics());
        minimalVisibleImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, baseView.getContext().getResources().getDisplayMetrics());

        // At this point viewWidth and viewHeight are still 0, so the frame is (padding, padding,
        // -padding, 0) until setViewSize resets it.
        setFrameRect(getStartFrameRect());
    }

    public void setFrameRect(Rect r) {
        Logger.v(LOG_TAG, "setFrameRect: rect=%s", r);
        frameRect.set(r);
        frameRectF.set(r);
    }

    public int getFramePadding() {
        return frameNewPadding;
    }

    public boolean submitPositionMatrix(Matrix value) {
        submitPositionMatrixInternal(value);
        // The check runs against the matrix just stored and its result is returned, so the caller
        // learns whether the new position is acceptable.
        boolean res = isPositionMatrixOk(value);
        if (myLastPositionMatrixStatus != res)
            Logger.v(LOG_TAG, "submitPositionMatrix: positionMatrixOk=%b", res);
        myLastPositionMatrixStatus = res;
        return res;
    }

    public Size getViewSize() {
        return new Size(viewWidth, viewHeight);
    }

    /**
     * Calculates if a matrix is valid, i.e. if the left and right side of the
     * frame are full covert with the bitmapPath.
     * Cropping is designed to crop a complete visible section from the bitmapPath
     * vertically and use all of the bitmapPath if the bitmapPath's width is smaller
     * than needed. If the bitmapPath's width is bigger than needed, the scale
     * is to be increased.
     */
    public boolean isPositionMatrixOk(Matrix positionMatrix) {
        // The bitmap bounds are mapped to the screen and rounded, so they can be compared with the
        // integer frame.
        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        positionMatrix.mapRect(reuseRectF);
        reuseRectF.round(reuseRect);

        // bottom must reach the frame bottom while the top stays at least
        // minimalVisibleImageHeight above it
        boolean bottomInnerFrame = reuseRect.bottom >= frameRect.bottom && reuseRect.top <= frameRect.bottom - minimalVisibleImageHeight;

        // intersect clips reuseRect to the frame, so the left and right tests pass only when the
        // bitmap spans the full frame width. With a frame of x 20..700, a bitmap at 10..700 passes
        // and one at 30..700 fails.
        boolean res = bottomInnerFrame
                && reuseRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)
                && reuseRect.left <= frameRect.left && reuseRect.right >= frameRect.right;

        return res;
    }

    /**
     * Validates and corrects the scale of the bitmapPath.
     */
    public Matrix getCorrectScaleMatrix(Matrix sourceMatrix) {
        // validPositionRect is the bitmap under the stored matrix. validPositionRectMoving is the
        // bitmap under the stored matrix followed by sourceMatrix.
        RectF validPositionRectMoving = reuseRectF;
        RectF validPositionRect = reuseRectF2;

        calculatePositionRect(bmp2ScrMatrix, validPositionRect);

        recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, sourceMatrix, validPositionRectMoving);
        // The change counts as too small when it would make the bitmap narrower on screen than it
        // is now.
        boolean scaleTooSmall = validPositionRectMoving.width() < validPositionRect.width();


        if (scaleTooSmall) {
            // round values to avoid floating error comparation of type 720.0000003 < 720
            boolean originalBitmapTooSmall = Math.round(validPositionRect.width()) <= Math.round(frameRectF.width());
            // If the current width is already no wider than the frame, no shrinking is possible
            // and null is returned instead of a matrix.
            if (originalBitmapTooSmall) {
                return null;
            }

            // The shrink is limited so the bitmap stays at least frame-wide. For example, a moved
            // width of 600 against a frame of 720 gives percent 1.2, and the width becomes 720.
            // The scale is about the screen origin, so the position shifts as well.
            if (validPositionRectMoving.width() < frameRectF.width()) {
                float percent = frameRectF.width() / validPositionRectMoving.width();
                sourceMatrix.postScale(percent, percent);
                recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, sourceMatrix, validPositionRectMoving);
            }
            return sourceMatrix;
        }

        // sourceMatrix is changed in place and the same object is returned.
        return sourceMatrix;
    }

    /**
     * Ensures that the visible area requirements are fulfilled, i.e. when the bitmapPath
     * left is bigger real left, then the bitmapPath x position is corrected by the
     * difference between left and real left. Works for the bitmapPath right and bottom
     * edge too.
     */
    public Matrix getCorrectMoveMatrix(Matrix sourceMatrix) {
        // Corrections run in this order: bottom, then top, then horizontal. After each step the
        // moved rect is recomputed, so the next test sees the shifted position.
        RectF validPositionRectMoving = reuseRectF;
        RectF validPositionRectStatic = reuseRectF2;

        recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
        calculatePositionRect(bmp2ScrMatrix, validPositionRectStatic);

        // Example: with the frame bottom at 1000 and the bitmap bottom at 950, the bitmap moves
        // down by 50.
        if (validPositionRectMoving.bottom < frameRectF.bottom) {
            float diffBottom = frameRectF.bottom - validPositionRectMoving.bottom;
            sourceMatrix.postTranslate(0, diffBottom);
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
        }

        // correction ensures that minimalVisibleImageHeight is visible at the bottom
        float bottomCorrrectionLine = frameRectF.bottom - minimalVisibleImageHeight;
        float topDiff = 0;
        // Example: with the frame bottom at 1000 and a minimal height of 60, the line is at 940; a
        // top at 960 moves the bitmap up by 20. This runs after the bottom fix, so a bitmap
        // shorter than the minimal height ends with its bottom above the frame.
        if (validPositionRectMoving.top > bottomCorrrectionLine) {
            topDiff = validPositionRectMoving.top - bottomCorrrectionLine;
            sourceMatrix.postTranslate(0, -topDiff);
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
        }

        boolean bitmapLeftTooSmall;
        boolean bitmapRightTooSmall;

        // Example: with the frame left at 20 and the bitmap left at 35, leftDiff is -15 and the
        // bitmap shifts left. With the frame right at 700 and the bitmap right at 680, rightDiff
        // is +20.
        float leftDiff = frameRectF.left - validPositionRectMoving.left;
        bitmapLeftTooSmall = !(validPositionRectMoving.left <= frameRectF.left);
        float rightDiff = frameRectF.right - validPositionRectMoving.right;
        bitmapRightTooSmall = !(validPositionRectMoving.right >= frameRectF.right);


        if (bitmapLeftTooSmall || bitmapRightTooSmall) {
            // only one side is corrected, the left one takes precedence
            if (bitmapLeftTooSmall) {
                sourceMatrix.postTranslate(leftDiff, 0);
                recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
            } else if (bitmapRightTooSmall) {
                sourceMatrix.postTranslate(rightDiff, 0);
                recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
            } else {
                return null;
            }
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, sourceMatrix, validPositionRectMoving);
        }

        return sourceMatrix;

    }

    /**
     * Composes the stored matrix followed by movedPart into tempMatrix and writes the resulting
     * bitmap bounds into the rect. Scale and move use separate temp matrices.
     */
    private void recalculateMatrixAndRect(Matrix concatenationMatrix, Matrix tempMatrix, Matrix movedPart, RectF validPositionRectMoving) {
        validPositionRectMoving.set(0, 0, bitmapWidth, bitmapHeight);
        tempMatrix.reset();
        tempMatrix.set(concatenationMatrix);
        tempMatrix.postConcat(movedPart);
        tempMatrix.mapRect(validPositionRectMoving);
    }

    /**
     * Maps the bitmap bounds through the bmp2ScrMatrix field.
     */
    private void calculatePositionRect(Matrix bmp2ScrMatrix, RectF validPositionRect) {
        validPositionRect.set(0, 0, bitmapWidth, bitmapHeight);
        this.bmp2ScrMatrix.mapRect(validPositionRect);
    }

    /**
     * The inverse serves screen-to-bitmap conversions in getFrameRectOnBitmap and
     * convertToPhotoPx.
     */
    private void submitPositionMatrixInternal(Matrix value) {
        this.bmp2ScrMatrix.set(value);
        this.bmp2ScrMatrix.invert(scr2BmpMatrix);
    }

    /**
     * Reads only the x scale entry, which equals the zoom factor as long as the matrix holds no
     * rotation or skew.
     */
    public float getScale() {
        float[] values = new float[9];
        bmp2ScrMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * A virtual area on the bitmapPath as big as the crop frame with the
     * same aspect ratio, centered to the position matrix bitmapPath drawing rect
     * in the view.
     * <p/>
     * Rect is clipped by bounds of image.
     */
    public RectF getValidBitmapRect() {
        // Maps the bitmap onto the screen, copies it into a new rect and passes that rect with the
        // frame to ScalingUtils.changeToFit before returning it.
        RectF result = new RectF();
        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        bmp2ScrMatrix.mapRect(reuseRectF);
        reuseRectF2.set(frameRect);
        result.set(reuseRectF);
        ScalingUtils.changeToFit(result, reuseRectF2);
        return result;
    }

    public void invalidate() {
        baseView.invalidate();
    }

    public void setViewSize(int width, int height) {
        Logger.v(LOG_TAG, "setViewSize: width=%d, height=%d", width, height);
        viewWidth = width;
        viewHeight = height;

        // the frame is always reset to the start rect
        setFrameRect(getStartFrameRect());

    }

    public void setBitmapSize(int width, int height) {
        Logger.v(LOG_TAG, "setBitmapSize: width=%d, height=%d", width, height);
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /**
     * Inverts the stored matrix afresh and maps the frame into bitmap pixels. For example, at
     * scale 2 with no translation, a frame at x 20..700 becomes 10..350.
     */
    public Rect getCrop() {
        Matrix scr2BmpMatrix2 = new Matrix();
        bmp2ScrMatrix.invert(scr2BmpMatrix2);
        RectF cutMaskRectF = new RectF(frameRect);
        scr2BmpMatrix2.mapRect(cutMaskRectF);
        Rect cropRect = new Rect();
        cutMaskRectF.round(cropRect);
        return cropRect;
    }

    public void setViewUndisclosedSize(Size sz) {
        myViewUndisclosedSize = sz;
    }

    /**
     * With orientation info, the pivot is scaled down by the sample size and translated to the
     * bottom centre of the view. Scaling around that same point keeps it fixed. The smaller of the
     * two fit scales is chosen: a height scale of 1.2 and a width scale of 0.8 give 0.8. The scale
     * is then raised if the bitmap would be narrower than the undisclosed view width. This branch
     * needs setViewUndisclosedSize to have been called.
     */
    public Matrix getStartPhotoMatrix() {
        int margin = frameNewPadding;
        Matrix result = new Matrix();

        if (myLandscapeOrientationInfo != null) {
            float pivotX = myLandscapeOrientationInfo.getPivot().x / myRealPhotoSampleSize;
            float pivotY = myLandscapeOrientationInfo.getPivot().y / myRealPhotoSampleSize;
            float translationOnX = -1.f * (pivotX - viewWidth / 2f);
            float translationOnY = (viewHeight - pivotY);
            result.postTranslate(translationOnX, translationOnY);

            float unDisclosedWidth = myLandscapeOrientationInfo.getUndisclosedSize().width / myRealPhotoSampleSize;
            float unDisclosedHeight = myLandscapeOrientationInfo.getUndisclosedSize().height / myRealPhotoSampleSize;
            Logger.v(LOG_TAG, "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedWidth=%f, unDisclosedHeight=%f", pivotX, pivotY, unDisclosedWidth, unDisclosedHeight);
            float scaleForFullHeight = myViewUndisclosedSize.height / unDisclosedHeight;
            float scaleForFullWidth = myViewUndisclosedSize.width / unDisclosedWidth;
            float scale = scaleForFullWidth > scaleForFullHeight ? scaleForFullHeight : scaleForFullWidth;

            if (bitmapWidth * scale < myViewUndisclosedSize.width) {
                // bitmap needs at least be resized to view size width
                scale = myViewUndisclosedSize.width / bitmapWidth;
            }

            result.postScale(scale, scale, viewWidth / 2f, viewHeight);
        } else {
            // Without orientation info, the target is the same rect that getStartFrameRect builds.
            Rect target = new Rect(margin, margin, viewWidth - margin, viewHeight);
            ScalingUtils.fitWidthAndMoveToBottom(bitmapWidth, bitmapHeight, target, result);
        }
        return result;
    }

    /**
     * Example: with a padding of 30 on a 1080x1920 view, the frame is (30, 30, 1050, 1920). It has
     * no bottom margin.
     */
    public Rect getStartFrameRect() {
        int margin = frameNewPadding;
        return new Rect(margin, margin, viewWidth - margin, viewHeight);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * locked is true from the animation's start to its end. The listener set here replaces any
     * listener already on anim.
     */
    public void startAnimation(Animation anim) {
        anim.setAnimationListener(new ReleaseLockAnimationListener());
        baseView.startAnimation(anim);
    }

    /**
     * Uses the inverse, so it reflects the last submitPositionMatrix call; before any call, both
     * matrices are identity.
     */
    public RectF getFrameRectOnBitmap() {
        RectF rect = new RectF();
        rect.set(frameRect);

        scr2BmpMatrix.mapRect(rect);

        return rect;
    }

    public void setGetCurrentMatrixCallback(GetCurrentMatrixCallback currentMatrixCallback) {
        this.currentMatrixCallback = currentMatrixCallback;
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.v(LOG_TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        myRealPhotoSampleSize = realPhotoSampleSize;
    }

    /**
     * Converts the bitmap scale to screen pixels per photo pixel. For example, a scale of 1.5 with
     * sample size 2 gives 0.75.
     */
    public float getPhotoScale() {
        float scale = getScale();
        Logger.v(LOG_TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, myRealPhotoSampleSize);
        return (myRealPhotoSampleSize > 1) ? scale / myRealPhotoSampleSize : scale;
    }

    /**
     * The bottom centre of the frame in bitmap coordinates, multiplied up to photo pixels. A frame
     * on the bitmap spanning x 100..500 with a bottom of 800 and sample size 2 gives (600, 1600).
     */
    public PointF getPhotoPivot() {
        RectF rect = getFrameRectOnBitmap();

        PointF pivot = new PointF(Math.round(rect.left) + Math.round(rect.width() / 2), Math.round(rect.bottom));

        if (myRealPhotoSampleSize > 1) {
            pivot.x *= myRealPhotoSampleSize;
            pivot.y *= myRealPhotoSampleSize;
        }

        Logger.v(LOG_TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", pivot, myRealPhotoSampleSize);

        return pivot;
    }

    /**
     * Turns a screen length into photo pixels. For example, an inverse y scale of 0.5 with sample
     * size 2 turns 40 screen pixels into 40 photo pixels.
     */
    public float convertToPhotoPx(float valueToBeConverted) {
        float[] values = new float[9];
        scr2BmpMatrix.getValues(values);

        return values[Matrix.MSCALE_Y] * valueToBeConverted * myRealPhotoSampleSize;
    }

    public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo orientationInfo) {
        myLandscapeOrientationInfo = orientationInfo;
    }

    private class ReleaseLockAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            locked = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            locked = false;
        }

    }

    interface GetCurrentMatrixCallback {
        public Matrix getCurrentMatrix();
    }

}

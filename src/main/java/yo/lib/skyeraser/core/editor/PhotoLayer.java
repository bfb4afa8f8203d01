package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.lib.skyeraser.utils.CustomScaleGestureDetector;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.skyeraser.utils.ScalingUtils;
import yo.lib.skyeraser.utils.TouchMoveHelper;

/**
 * Owns the photo's position matrix and moves and scales it from touch input, handing every result
 * to the coordinator, which judges whether the position stays within limits.
 */
public class PhotoLayer implements LayersCoordinator.GetCurrentMatrixCallback {

    public static final String LOG_TAG = "PhotoLayer";

    public void setPhotoEventListener(PhotoEventListener l) {
        myPhotoEventListener = l;
    }

    public static interface PhotoEventListener {
        public void onPhotoScale();
    }

    private final TouchMoveHelper touchMoveHelper;
    private final ScaleListener myScaleListener;
    private CustomScaleListener myCustomScaleListener;
    private final ScaleGestureDetector myScaleDetector;
    private final CustomScaleGestureDetector myCustomScaleDetector;
    private final Bitmap sourceBitmap;
    private final Matrix positionMatrix;
    private final LayersCoordinator layersCoordinator;

    private PhotoEventListener myPhotoEventListener;
    private boolean myIsScaleInterrupted;

    /**
     * The start matrix from the coordinator is kept and mutated in place, so the coordinator
     * callback and the move helper see every change without a copy being made.
     */
    public PhotoLayer( Context context, LayersCoordinator layersCoordinator, Bitmap bitmap ) {
        this.layersCoordinator = layersCoordinator;
        sourceBitmap = bitmap;
        positionMatrix = layersCoordinator.getStartPhotoMatrix();
        layersCoordinator.setGetCurrentMatrixCallback(this);
        myScaleListener = this.new ScaleListener();
        myCustomScaleListener = this.new CustomScaleListener();
        myScaleDetector = new ScaleGestureDetector(context, myScaleListener);
        myCustomScaleDetector = new CustomScaleGestureDetector(context, myCustomScaleListener);
        this.touchMoveHelper = new TouchMoveHelper(positionMatrix,
                layersCoordinator);
        //submit first position matrix
        layersCoordinator.submitPositionMatrix(positionMatrix);
    }

    public void onDraw( Canvas canvas ) {
        canvas.drawBitmap(sourceBitmap, positionMatrix, null);
    }

    /**
     * The platform scale detector is fed every event first so it can claim a gesture before the
     * drag helper acts.
     */
    public boolean onTouchEvent( MotionEvent event ) {
        boolean consumed = true;
        boolean b = myScaleDetector.onTouchEvent(event);
        // A pinch has just ended, so the drag resumes from this event's pointer instead of jumping
        // by the distance moved while scaling; this event is always reported as consumed.
        if (myIsScaleInterrupted) {
            touchMoveHelper.resume(event);
            myIsScaleInterrupted = false;
        } else {
            // Dragging and scaling are exclusive: a drag is handled only while no scale is
            // running, and an active drag is paused once a scale starts.
            if (myScaleDetector.isInProgress() == false) {
                if (touchMoveHelper.onTouchEvent(event)) {
                    handleAction(event);
                }
            } else if (touchMoveHelper.isInProgress()) {
                touchMoveHelper.pause();
            }
            if (b) {
                handleAction(event);
            } else {
                // Reported as unconsumed whenever the scale detector returns false, even if the
                // drag helper handled the event.
                consumed = false;
            }
        }

        return consumed;
    }

    /**
     * Redraws and submits the matrix after any change; on finger lift, a position the coordinator
     * rejects is animated back into its valid rectangle.
     */
    private void handleAction( MotionEvent event ) {
        layersCoordinator.invalidate();
        boolean positionMatrixOk = layersCoordinator
                .submitPositionMatrix(positionMatrix);
        if (event.getAction() == MotionEvent.ACTION_UP && !positionMatrixOk) {
            interpolateTransition(layersCoordinator.getValidBitmapRect());
        }
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        public static final String LOG_TAG = "PhotoLayer::ScaleListener";

        private float myLastFocusX = 0;
        private float myLastFocusY = 0;
        private Matrix myScaleMatrix = new Matrix();
        private Matrix myTempPositionMatrix = new Matrix();

        /**
         * Scales about the focus, then shifts by the focus movement since the last callback, so
         * pinching and panning happen together. With focus moving from (100,100) to (110,100), the
         * focus point lands at 120 and not 110.
         */
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            //рейз евент
            if (myPhotoEventListener != null) {
                myPhotoEventListener.onPhotoScale();
            }

            float scaleFactor = detector.getScaleFactor();
            float focalX = detector.getFocusX();
            float focalY = detector.getFocusY();

            // Shared scratch matrix, reset on every call so no earlier gesture step leaks in.
            myScaleMatrix.reset();
            //транслейтим так как что бы центр был в нуле
            myScaleMatrix.postTranslate(-focalX, -focalY);
            //скейлим по центру
            myScaleMatrix.postScale(scaleFactor, scaleFactor);

            //Мы хотим чтобы фокус скейла и мува всегда сходился,
            //поэтому ещё строим дополнительный трансфер,
            //для того, чтобы таргет точка уехала ровно на дельту ивента
            //между прошлым и нынешним
            float deltaX = focalX - myLastFocusX;
            float deltaY = focalY - myLastFocusY;
            myScaleMatrix.postTranslate(focalX + deltaX, focalY + deltaY);

            // Tried on a copy first so a rejected step never reaches the live matrix.
            myTempPositionMatrix.set(positionMatrix);
            myTempPositionMatrix.postConcat(myScaleMatrix);

            if (layersCoordinator.isPositionMatrixOk(myTempPositionMatrix)) {
                positionMatrix.postConcat(myScaleMatrix);
            } else {
                //Если позиция не прошла лимиты
                //то строим матрицу с масштабом в лимитах
                //и чтобы выдержать фокус скейла строим еще траснлейт
                //после скейла, для того чтобы точка фокуси остаалось на месте
                //при необходимости т.е. фокус сдвинулся за пределы итмейджа
                //то юзаем фолбек этой точки

                myScaleMatrix.reset();
                //транслейтим так как что бы центр был в нуле
                myScaleMatrix.postTranslate(-focalX, -focalY);
                //скейлим по центру
                myScaleMatrix.postScale(scaleFactor, scaleFactor);
                //возвращаем центр на место
                myScaleMatrix.postTranslate(focalX, focalY);

                //нашли скейл с корректными границами
                Matrix scaleMatrix = layersCoordinator.getCorrectScaleMatrix(myScaleMatrix);
                // When no corrected scale can be found this step is dropped, but the focus is
                // still recorded below.
                if (scaleMatrix != null) {

                    //транслейтим центр матрицы на [deltaX, deltaY],
                    // но правильно, чтоб сразу проверим, не вылезает ли она за лимиты,
                    //если прошла, то заменим матрицу на это значение
                    scaleMatrix.postTranslate(deltaX, deltaY);

                    Matrix correctMoveMatrix = layersCoordinator.getCorrectMoveMatrix(scaleMatrix);
                    // Returns before the focus is stored, so the next step's delta is measured
                    // from the last applied focus and includes this skipped movement.
                    if (correctMoveMatrix == null) {
                        return true; //todo вот здесь может происходить затухание и возможность пойти назад
                    }
                    positionMatrix.postConcat(scaleMatrix);
                }
            }

            myLastFocusX = focalX;
            myLastFocusY = focalY;
            return true;
        }

        @Override
        public boolean onScaleBegin( ScaleGestureDetector detector ) {
            Logger.v(LOG_TAG, "onScaleBegin: detector=%s", detector);
            // Resets the focus baseline so the first step of a new pinch has zero pan delta.
            myLastFocusX = detector.getFocusX();
            myLastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd( ScaleGestureDetector detector ) {
            super.onScaleEnd(detector);
            Logger.v(LOG_TAG, "onScaleEnd:");
            // Tells onTouchEvent to resume the paused drag on the next event.
            myIsScaleInterrupted = true;
        }
    }

    /**
     * Animates from the current on-screen bitmap rectangle to the given valid rectangle; a null
     * rectangle does nothing.
     */
    public void interpolateTransition( RectF validBitmapRect ) {
        if (validBitmapRect != null) {
            RectF start = new RectF(0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());
            RectF end = new RectF();
            positionMatrix.mapRect(end, start);
            // The argument order matches the constructor's (bitmapRect, start, end): the bitmap's
            // own bounds, the current mapped rectangle, then the target.
            layersCoordinator.startAnimation(new BitmapAnimation(start, end,
                    validBitmapRect));
        }

    }

    private class BitmapAnimation extends Animation {

        private final RectF bitmapRect = new RectF();
        private final RectF startRect = new RectF();
        private final RectF endRect = new RectF();
        private final RectF currentRect = new RectF();

        /**
         * Rectangles are copied, so callers may reuse their instances.
         */
        private BitmapAnimation( RectF bitmapRect, RectF start, RectF end ) {
            this.bitmapRect.set(bitmapRect);
            startRect.set(start);
            endRect.set(end);
            setDuration(300);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation( float interpolatedTime,
                                            Transformation t ) {
            ScalingUtils.interpolateRect(currentRect, interpolatedTime,
                    startRect, endRect);
            // Rebuilds the whole matrix each frame from bitmap bounds to the interpolated
            // rectangle. CENTER keeps the aspect ratio, so a target with a different aspect is
            // fitted inside, not stretched.
            positionMatrix.setRectToRect(bitmapRect, currentRect,
                    Matrix.ScaleToFit.CENTER);
            layersCoordinator.submitPositionMatrix(positionMatrix);
            layersCoordinator.invalidate();

        }

    }

    @Override
    public Matrix getCurrentMatrix() {
        return positionMatrix;
    }

    /**
     * Same algorithm as ScaleListener, driven by CustomScaleGestureDetector. Its focus and flag
     * state is separate, but both write the same position matrix and interruption flag.
     */
    private class CustomScaleListener extends
            CustomScaleGestureDetector.SimpleOnScaleGestureListener {
        public static final String LOG_TAG = "PhotoLayer::ScaleListener";

        private float myLastFocusX = 0;
        private float myLastFocusY = 0;
        private Matrix myScaleMatrix = new Matrix();
        private Matrix myTempPositionMatrix = new Matrix();

        @Override
        public boolean onScale( CustomScaleGestureDetector detector ) {
            //рейз евент
            if (myPhotoEventListener != null) {
                myPhotoEventListener.onPhotoScale();
            }

            float scaleFactor = detector.getScaleFactor();
            float focalX = detector.getFocusX();
            float focalY = detector.getFocusY();

            myScaleMatrix.reset();
            //транслейтим так как что бы центр был в нуле
            myScaleMatrix.postTranslate(-focalX, -focalY);
            //скейлим по центру
            myScaleMatrix.postScale(scaleFactor, scaleFactor);

            //Мы хотим чтобы фокус скейла и мува всегда сходился,
            //поэтому ещё строим дополнительный трансфер,
            //для того, чтобы таргет точка уехала ровно на дельту ивента
            //между прошлым и нынешним
            float deltaX = focalX - myLastFocusX;
            float deltaY = focalY - myLastFocusY;
            myScaleMatrix.postTranslate(focalX + deltaX, focalY + deltaY);

            myTempPositionMatrix.set(positionMatrix);
            myTempPositionMatrix.postConcat(myScaleMatrix);

            if (layersCoordinator.isPositionMatrixOk(myTempPositionMatrix)) {
                positionMatrix.postConcat(myScaleMatrix);
            } else {
                //Если позиция не прошла лимиты
                //то строим матрицу с масштабом в лимитах
                //и чтобы выдержать фокус скейла строим еще траснлейт
                //после скейла, для того чтобы точка фокуи остаалось на месте
                //при необходимости т.е. фокус сдвинулся за пределы итмейджа
                //то юзаем фолбек этой точки

                myScaleMatrix.reset();
                //транслейтим так как что бы центр был в нуле
                myScaleMatrix.postTranslate(-focalX, -focalY);
                //скейлим по центру
                myScaleMatrix.postScale(scaleFactor, scaleFactor);
                //возвращаем центр на место
                myScaleMatrix.postTranslate(focalX, focalY);

                //нашли скейл с корректными границами
                Matrix scaleMatrix = layersCoordinator.getCorrectScaleMatrix(myScaleMatrix);
                if (scaleMatrix != null) {

                    //транслейтим центр матрицы на [deltaX, deltaY],
                    // но правильно, чтоб сразу проверим, не вылезает ли она за лимиты,
                    //если прошла, то заменим матрицу на это значение
                    scaleMatrix.postTranslate(deltaX, deltaY);

                    Matrix correctMoveMatrix = layersCoordinator.getCorrectMoveMatrix(scaleMatrix);
                    if (correctMoveMatrix != null) {
                        positionMatrix.postConcat(scaleMatrix);
                    } else {
                        return true; //todo вот здесь может происходить затухание и возможность пойти назад
                    }
                }
            }

            myLastFocusX = focalX;
            myLastFocusY = focalY;
            return true;
        }

        @Override
        public boolean onScaleBegin( CustomScaleGestureDetector detector ) {
            Logger.v(LOG_TAG, "onScaleBegin: detector=%s", detector);
            myLastFocusX = detector.getFocusX();
            myLastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd( CustomScaleGestureDetector detector ) {
            super.onScaleEnd(detector);
            Logger.v(LOG_TAG, "onScaleEnd:");
            myIsScaleInterrupted = true;
        }
    }
}

/*
 * Shows the photo scaled into the view, fills the area below the horizon, and lets the user drag
 * vertically to move a thumb that marks the horizon. setPhotoData must come first: it creates the
 * paint and thumb and builds the scale matrix, which init rebuilds on every size change. onDraw
 * maps bitmap coordinates to the view with that matrix, and onTouchEvent maps touches back with
 * its inverse. The horizon is stored in full-resolution pixels, that is, bitmap rows times
 * sampleSize.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.helper.MathOperations;
import yo.lib.skyeraser.utils.ScalingUtils;

/**
 * Custom view for horizon setting feature.
 */
public class HorizonView extends View {
	
	private RectF  			myContainerRectF = new RectF();
	private RectF 			myOutRectF = new RectF();
	private Rect   		 	myOutRect = new Rect();
	private Rect 	       	myContainerRect = new Rect();
	private Paint   		myFillAreaPaint;
	private Drawable  		myThumbDrawable;
    private Matrix 			myScaleMatrix = new Matrix();
    private Matrix 			myInvertedMatrix = new Matrix();
    private PhotoData 		myPhotoData;
    private float[] 		myTempPoints = new float[2];
    
	public HorizonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets photo data. Data must contain photo bitmap.
	 * @param photoData
	 */
	public void setPhotoData(PhotoData photoData) {
		this.myPhotoData = photoData;
		
		// A level of 0 counts as unset and becomes the middle; e.g. a bitmap 600 rows high with
		// sampleSize 2 gives 300 * 2 = 600.
		if (myPhotoData.landscapeInfo.getHorizonLevel() == 0) {
			myPhotoData.landscapeInfo.setHorizonLevel((myPhotoData.photo.getHeight() / 2) * myPhotoData.sampleSize);
		}
		
		myFillAreaPaint = new Paint();
		myFillAreaPaint.setStyle(Paint.Style.FILL);
		myFillAreaPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
		myThumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
		
		if (myThumbDrawable != null) {
			// Lets the drawable ask this view to redraw it.
			myThumbDrawable.setCallback(this);
		}

		init();
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		init();
	}
	
	/**
	 * Prepares matrix's and other objects for drawing and invertion 
	 */
	private void init() {
		if (myPhotoData != null) {
			Bitmap photo = myPhotoData.photo;
			int width = photo.getWidth();
			int height = photo.getHeight();
			int padding = LayoutUtils.convertDipToPixels(getContext(), 5);
			float scaled_padding = 0.75f * getHeight();
			// The container keeps 5dp side padding and the middle 75% of the height; e.g. a height
			// of 400 gives top 50 and bottom 350.
			myContainerRect.set(padding, (int)((getHeight()-scaled_padding)/2),
					getWidth()-padding, getHeight()-(int)((getHeight()-scaled_padding)/2));
			myContainerRectF.set(0, 0, width, height);
			myOutRectF.set(myContainerRect);
			ScalingUtils.changeToFit(myContainerRectF, myOutRectF);
			
			RectF src = new RectF();
			src.set(0, 0, width, height);
			// CENTER keeps the aspect ratio and centers the bitmap in the output rect; the inverse
			// maps view touches back to bitmap pixels.
			myScaleMatrix.setRectToRect(src, myOutRectF, Matrix.ScaleToFit.CENTER);
			myScaleMatrix.invert(myInvertedMatrix);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (myPhotoData != null) {
			Bitmap photoBitmap = myPhotoData.photo;
			int photoWidth = photoBitmap.getWidth();
			int photoHeight = photoBitmap.getHeight();
			// Converts the stored full-resolution level back to bitmap rows.
			int horizonLevel = myPhotoData.landscapeInfo.isHorizonLevelSet() ? myPhotoData.landscapeInfo.getHorizonLevel() / myPhotoData.sampleSize : photoHeight / 2;
			canvas.save();
			canvas.concat(myScaleMatrix);			
			canvas.drawBitmap(photoBitmap, 0, 0, null);		
			// Drawn in bitmap coordinates under the concatenated matrix, from the horizon row down
			// to the bitmap's bottom.
			canvas.drawRect(0, horizonLevel, photoWidth, photoHeight, myFillAreaPaint);
			canvas.restore();

			myTempPoints[0] = 0;
			myTempPoints[1] = horizonLevel;
			// The thumb is drawn after restore, in view coordinates, so only its level is mapped;
			// it keeps its intrinsic size and is centered horizontally.
			myScaleMatrix.mapPoints(myTempPoints);				
			int scaledLevel = (int) myTempPoints[1];
			int drawableHeight = myThumbDrawable.getIntrinsicHeight();
			int drawableWidth = myThumbDrawable.getIntrinsicWidth();		
			myThumbDrawable.setBounds((getWidth() - drawableWidth)/2, scaledLevel - drawableHeight/2,		
					(drawableWidth + getWidth())/2, scaledLevel + drawableHeight/2);
			myThumbDrawable.draw(canvas);
		}	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
	    boolean handled = false;
	    int horizonLevel;
	    
		if (e.getAction() == MotionEvent.ACTION_MOVE) {			
		    float[] mNewPoints = MathOperations.mapPoints(myInvertedMatrix, e);  		    
		    horizonLevel = (int)mNewPoints[1];
            int photoHeight = myPhotoData.photo.getHeight();
            // Clamps to bitmap rows 0 to height before scaling up; e.g. a touch mapped to row -20
            // stores 0, and one mapped to 700 on a 600-row bitmap stores 600 * sampleSize.
            horizonLevel = horizonLevel >= 0 ? horizonLevel : 0;
            horizonLevel = horizonLevel > photoHeight ? photoHeight : horizonLevel;
            myPhotoData.landscapeInfo.setHorizonLevel(horizonLevel * myPhotoData.sampleSize);
            invalidate();
			
			handled = true;
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning true for ACTION_DOWN is what lets the view receive the MOVE events that
			// follow.
			handled = true;
		}

		return handled;
	 }
}

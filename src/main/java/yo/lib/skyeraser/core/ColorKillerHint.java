/*
 * Shows a magnifier swatch for a drag over a photo. start records the drag's screen and bitmap
 * origin and the bitmap-to-screen matrix. Each move maps screen movement to bitmap pixels at a
 * reduced rate, and fills a square swatch with that pixel's colour, outlined, tinted when the mask
 * marks it. onDraw places the swatch at the pixel's screen position. start must run before move or
 * onDraw because it sets the step and matrix they use.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import rs.lib.DeviceProfile;

public class ColorKillerHint {

	private int myStep;
	private int myBmpXStart;
	private int myBmpYStart;
	private int myScreenStartY;
	private int myScreenStartX;
	private Matrix myBmpToScr;
	
	private final Bitmap myPhoto;
	
	private int myCenterX;
	private int myCenterY;
	private int myHintWidth;
	private int myHintHeight;
	
	private final Bitmap myHint;
	private final Canvas myHintCanvas;
	private boolean myShowHint = true;
	private Paint rectPaint;
	private Paint myMaskPaint = new Paint();
	private Bitmap myRedMask;
	private Matrix myMatrix = new Matrix();
	private Point myPointToKill = new Point();

	public ColorKillerHint(Bitmap iPhoto, Bitmap iRedMask, int iMaskColor, int iMaskAlpha) {
		myPhoto = iPhoto;
		myMaskPaint.setColor(iMaskColor);
		myMaskPaint.setAlpha(iMaskAlpha);
		// The square swatch's side is an eighth of the photo's longer side, e.g. 4000x3000 gives
		// 500.
		myHintWidth = Math.max(iPhoto.getHeight(), iPhoto.getWidth()) / 8;
		myHintHeight = myHintWidth;
		myHint = Bitmap.createBitmap(myHintWidth, myHintHeight, Bitmap.Config.ARGB_8888);
		myHintCanvas = new Canvas(myHint);
		rectPaint = new Paint();
		rectPaint.setColor(Color.BLACK);
		rectPaint.setStyle(Paint.Style.STROKE);
		myRedMask = iRedMask;
	}

	public void recycle() {
		myHint.recycle();
	}

	public void onDraw(Canvas iCanvas, Matrix iScrToBmp, int iOffsetX, int iOffsetY) {
		if (!myShowHint)
			return;
		iScrToBmp.invert(myMatrix);
		iCanvas.save();
		iCanvas.concat(myMatrix);
		// The centre is mapped to a screen point each frame by the mapping below without being
		// changed, so repeated draws between moves stay in place.
		float[] p = new float[] { myCenterX + iOffsetX, myCenterY + iOffsetY };
		myBmpToScr.mapPoints(p, p);
		int centerX = (int) p[0];
		int centerY = (int) p[1];
		// The swatch's bottom-left corner sits at the mapped point, so it appears above and right
		// of the pixel.
		iCanvas.drawBitmap(myHint, centerX, centerY - myHintHeight, null);
		iCanvas.restore();
	}

	public void start(int iStartScrX, int iStartScrY, int iBmpXStart, int iBmpYStart, Matrix iBmpToScr) {
		myScreenStartX = iStartScrX;
		myScreenStartY = iStartScrY;
		myBmpXStart = iBmpXStart;
		myBmpYStart = iBmpYStart;
		// Screen movement per bitmap pixel, e.g. 1080 wide gives 27, so a 60 px drag moves 2
		// pixels.
		myStep = DeviceProfile.getMaxDisplayWidth() / 40;
		myBmpToScr = iBmpToScr;
		move(iStartScrX, iStartScrY);
	}

	public void end(int iEndScrX, int iEndScrY) {
		move(iEndScrX, iEndScrY);
	}

	public void move(int iScrX, int iScrY) {
		// Integer division truncates toward zero, so moves smaller than one step do not shift the
		// pixel.
		int dx = (iScrX - myScreenStartX) / myStep;
		int dy = (iScrY - myScreenStartY) / myStep;
		int xi = myBmpXStart + dx;
		int yi = myBmpYStart + dy;

		int centerX = xi;
		int centerY = yi;
		myCenterX = centerX;
		myCenterY = centerY;
		// Off-photo positions hide the hint but still update the centre, and myPointToKill keeps
		// the last in-bounds pixel.
		if (xi >= myPhoto.getWidth() || xi < 0 || yi >= myPhoto.getHeight() || yi < 0) {
			myShowHint = false;
			return;
		}
		myShowHint = true;
		myHintCanvas.drawColor(myPhoto.getPixel(xi, yi));
		myHintCanvas.drawRect(0, 0, myHintHeight - 1, myHintWidth - 1, rectPaint);
		if (myRedMask.getPixel(xi, yi) != 0) {
			// Inset by one pixel so the black outline stays visible under the mask tint.
			myHintCanvas.drawRect(1, 1, myHintHeight - 1, myHintWidth - 1, myMaskPaint);
		}
		myPointToKill.set(xi, yi);
	}

	/**
	 * Returns the same Point instance, which later moves overwrite.
	 */
	public Point getPointToKill() {
		return myPointToKill;
	}

}

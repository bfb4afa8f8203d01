/*
 * Renders a hue strip centred on a source colour given in HSV units, with a marker at the centre.
 * Hue runs in half-degree units (0..180) and saturation and value in 0..255. The strip spans plus
 * or minus the colour range across the view's width. Each setSourceColor rebuilds the bitmap at
 * the view's current size.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorsView extends View {

	private Paint myColorPaint;
	private float[] mySourceColor = new float[] { 10, 20, 30 };
	private int myColorRange = 40; // in hsv units; max must be 180
	private Bitmap myColorBar;

	public ColorsView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		myColorPaint = new Paint();
		myColorPaint.setARGB(0xFF, 0xFF, 0xD7, 0);
		myColorPaint.setStrokeWidth(1);
		myColorPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Uses the current view size, so it needs the view laid out.
	 */
	private void recomputeColorBar() {
		setVisibility(View.VISIBLE);
		int w = getWidth();
		int h = getHeight();
		int[] mColorBar = new int[w * h];
		// Hue units per column, e.g. range 40 over 400 px gives 0.2, so column 0 is the source hue
		// minus 40.
		float step = (float) (myColorRange * 2) / (float) w;
		int col = 0;
		float[] hsv = new float[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Java's % keeps the sign, so negatives are shifted up, e.g. source 10 at offset
				// -40 gives -30, then 150, then 300 degrees; zero also becomes 180.
				double hUnits = ((x - w/2) * step + mySourceColor[0]) % 180;
				if(!(hUnits > 0))
					hUnits += 180;
				// tt-ignore(check_byte)
				hsv[0] = (float) (hUnits * 2);
				hsv[1] = mySourceColor[1] / 255f;
				hsv[2] = mySourceColor[2] / 255f;
				col = Color.HSVToColor(hsv);
				mColorBar[y * w + x] = col;
			}
		}
		myColorBar = Bitmap.createBitmap(mColorBar, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onDraw(Canvas iCanvas) {
		if (myColorBar == null || myColorPaint == null)
			return;
		iCanvas.drawBitmap(myColorBar, 0, 0, null);
		int w = myColorBar.getWidth();
		int h = myColorBar.getHeight();
		// A 20 px wide outline marks the column holding the source hue.
		iCanvas.drawRect(w / 2 - 10, 0, w / 2 + 10, h, myColorPaint);
	}

	public void setSourceColor(float[] iSourceColor) {
		// The array is kept by reference and the bar is rebuilt at once.
		this.mySourceColor = iSourceColor;
		recomputeColorBar();
	}

	public void setColorRange(int iRange) {
		// A new range is not redrawn until the next setSourceColor.
		this.myColorRange =iRange;
	}

}

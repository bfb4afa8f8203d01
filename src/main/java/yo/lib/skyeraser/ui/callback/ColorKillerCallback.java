/*
 * Forwards color-kill events from the editor to a ColorKiller and passes the resulting mask back
 * to a DrawingView. onPreColorKill loads a mask and the view's current photo into the killer. The
 * onColorKill overloads then hand it a point, a line, a color or seed points. onPostColorKill
 * gives the killer's mask back to the view.
 */
package yo.lib.skyeraser.ui.callback;

import android.graphics.Bitmap;
import android.graphics.Point;

import yo.lib.skyeraser.OnColorKillListener;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.cv.ColorKiller;

public class ColorKillerCallback implements OnColorKillListener {

	private ColorKiller myColorKiller;
	private DrawingView myDrawingView;

    public ColorKillerCallback(ColorKiller colorKiller, DrawingView drawingView){
		myColorKiller = colorKiller;
        myDrawingView = drawingView;
	}

	@Override
	public void onColorKill(float photoX, float photoY) {
		if(!myColorKiller.cutPixels(photoX, photoY)){
            // TODO: find closest pixel
		}
	}

	@Override
	public void onColorKill(int[] lineCoordinates) {
		if(!myColorKiller.cutPixels(lineCoordinates)){
            // TODO: find closest pixel
		}
	}

	@Override
	public void onColorKill(int color, boolean isTransitionRequired) {
		myColorKiller.cutPixels(color, isTransitionRequired);
	}

	@Override
	public void onColorKill(int[] lineCoordinates, int[] colorSeedPointsGlobalIndexes) {
		if(!myColorKiller.cutPixels(lineCoordinates, colorSeedPointsGlobalIndexes)){
            // TODO: find closest pixel
		}
	}

	@Override
	public void onPreColorKill(Bitmap maskBitmap) {
        myColorKiller.setMask(maskBitmap);
        // The photo is read from the view on every pre-kill call, so a photo that changed in the
        // view since the last kill is picked up.
        myColorKiller.setPhoto(myDrawingView.getPhoto());
	}

    /**
     * This overload is not part of the listener interface. It runs the single-mask setup first, so
     * the exclude mask is set only after the mask and photo.
     */
    public void onPreColorKill(Bitmap maskBitmap, Bitmap excludeMask) {
        onPreColorKill(maskBitmap);
        myColorKiller.setExcludeMask(excludeMask);
    }

	@Override
	public void onPostColorKill() {
		// Passes the killer's current mask to the view, so this call should follow the cut calls
		// whose result it is meant to show.
		myDrawingView.onColorKillPixelSelected(myColorKiller.getMask());

	}

	public void updateThreshold(int recomputedThreshold) {
		myColorKiller.updateThreshold(recomputedThreshold);
	}

	public void onColorKillClosedArea(Point point) {
		myColorKiller.cutClosedArea(point);
	}

	
}

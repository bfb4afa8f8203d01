package yo.lib.skyeraser.ui.helper;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Helper class for matrix math operations
 */
public class MathOperations {
	
	/**
	 * Returns motion event points, transformed by provided matrix
	 * @param scaleMatrix
	 * @param event
	 * @return new float[]{x, y}
	 */
	public static float[] mapPoints(Matrix scaleMatrix, MotionEvent event) {
        // The array is filled in place, so one array holds both input and output.
        float[] mNewPoints = new float[] {event.getX(), event.getY()};
        scaleMatrix.mapPoints(mNewPoints, mNewPoints);
        return mNewPoints;
	}
	
	/**
	 * Transforms horizon level pixel, according to provided matrix 
	 * @param matrix
	 * @param cutHorizonLevel
	 * @return transformed y coordinate
	 */
	public static int mapHorizon(Matrix matrix, int cutHorizonLevel) {
		// The x value is 0 because only the y result is used; the matrix must have no rotation or
		// skew for x to be irrelevant.
		float[] mNewPoints = new float[] {0, cutHorizonLevel};
        matrix.mapPoints(mNewPoints, mNewPoints);
        // The cast drops the fraction, so 12.9 becomes 12.
        return (int) mNewPoints[1];
	}
}

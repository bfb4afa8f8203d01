/*
 * Mutable holder for colour-removal state: an in-progress flag, a colour array and a single
 * colour. Nothing links the three values; callers keep them consistent.
 */
package yo.lib.skyeraser.core;

public class ColorKillerContext {
	private boolean myInProgress;
	private int[] myColorsToKill;
	private int myColorToKill;

	public void setColorsToKill(int[] iColorsToKill) {
		// The array is stored and returned by reference, not copied.
		myColorsToKill = iColorsToKill;
	}

	public int[] getColorsToKill() {
		return myColorsToKill;
	}

	public void setInProgress(boolean iInProgress) {
		myInProgress = iInProgress;
	}

	public boolean isInProgress() {
		return myInProgress;
	}

	public void setColorToKill(int iColorToKill) {
		myColorToKill = iColorToKill;
	}

	public int getColorToKill() {
		return myColorToKill;
	}

}

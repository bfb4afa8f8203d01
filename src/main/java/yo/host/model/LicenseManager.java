package yo.host.model;

import java.util.Arrays;
import java.util.List;

import rs.lib.event.Signal;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The licence the program runs under. The free edition stays free until the unlock service reports the purchase of
 * the unlimited version (setUnlimitedPurchased); nothing else makes it paid. While free, the forecast reaches a few
 * days ahead and the built-in landscapes but the free ones are demos; the unlimited version also removes the ads.
 * onChange tells of each change.
 */
public class LicenseManager {
	/**
	 * Days after today that the free edition shows the forecast for.
	 */
	public static final int FREE_FORECAST_DAYS_COUNT = 2;
	/**
	 * The built-in landscapes that the free edition shows in full.
	 */
	private static final List<String> FREE_LANDSCAPE_IDS = Arrays.asList(
			LandscapeInfo.NATIVE_ID_PREFIX + "village",
			LandscapeInfo.NATIVE_ID_PREFIX + "sky");

	public Signal onChange = new Signal();
	private boolean myIsUnlimitedPurchased = false;

	public boolean isFree() {
		return HostModel.isFree() && !myIsUnlimitedPurchased;
	}

	public boolean isUnlimitedPurchased() {
		return myIsUnlimitedPurchased;
	}

	/**
	 * Main thread; called when the unlock service reports the purchase.
	 */
	public void setUnlimitedPurchased(boolean value) {
		if (myIsUnlimitedPurchased == value) return;
		myIsUnlimitedPurchased = value;
		onChange.dispatch(null);
	}

	/**
	 * The unlimited version comes without ads.
	 */
	public boolean isNoAdsPurchased() {
		return myIsUnlimitedPurchased;
	}

	/**
	 * True for a built-in landscape that the free edition shows as a demo only.
	 */
	public boolean isLandscapeLimited(String landscapeId) {
		if (!isFree() || landscapeId == null) return false;
		return landscapeId.startsWith(LandscapeInfo.NATIVE_ID_PREFIX) && !FREE_LANDSCAPE_IDS.contains(landscapeId);
	}

	/**
	 * Days after today that get the forecast; -1 for no limit.
	 */
	public int getLimitedDaysCount() {
		return isFree() ? FREE_FORECAST_DAYS_COUNT : -1;
	}
}

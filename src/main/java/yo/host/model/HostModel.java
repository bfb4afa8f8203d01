package yo.host.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import rs.lib.D;
import rs.lib.RsSystemContext;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetInfos;

/**
 * The program's model shared by its screens: the locations (with the geo location monitor), the licence, the
 * favorite landscapes, the widgets and the weather icons; and the build's edition and store facts.
 */
public class HostModel {
	public enum Store {
		BETA, AMAZON
	}

	public enum Edition {
		FREE, UNLIMITED
	}

	/**
	 * The program is the free edition; the unlimited licence comes from a purchase only (LicenseManager).
	 */
	public static final Edition EDITION = Edition.FREE;
	/**
	 * Stores that don't allow links to another store's pages.
	 */
	public static final boolean AVOID_STORE_LINKING = Version.STORE == Store.AMAZON;
	/**
	 * Debug switch: no ads in the free edition.
	 */
	public static boolean DEBUG_SKIP_ADVERTISING = false;

	/**
	 * Packages of the two editions.
	 */
	private static final String FREE_PACKAGE_ID = "yo.app.free";
	private static final String UNLIMITED_PACKAGE_ID = "yo.app";
	/**
	 * The crash reporter's app id: a placeholder, the reporter is a stand-in here.
	 */
	private static final String HOCKEY_APP_ID = "00000000000000000000000000000000";

	/**
	 * True when the stored options named the home location.
	 */
	public boolean homeLocationConfirmed = false;

	private final LocationManager myLocationManager;
	private final LicenseManager myLicenseManager;
	private final FavoriteLandscapes myFavoriteLandscapes;
	private final WidgetInfos myWidgetInfos;
	private final WeatherIconPicker myWeatherIconPicker;

	public HostModel(Context context) {
		myLocationManager = new LocationManager(context);
		myLocationManager.setGeoLocationMonitor(new GoogleGeoLocationMonitor(myLocationManager, context));
		myLicenseManager = new LicenseManager();
		myFavoriteLandscapes = new FavoriteLandscapes();
		myWidgetInfos = new WidgetInfos();
		myWeatherIconPicker = new WeatherIconPicker();
	}

	public static boolean isFree() {
		return EDITION == Edition.FREE;
	}

	/**
	 * The store page of the running program, where it is rated.
	 */
	public static String getProductRatePageUrl() {
		return getStorePageUrl(RsSystemContext.geti().getContext().getPackageName());
	}

	public static String getUnlimitedStorePageUrl() {
		return getStorePageUrl(UNLIMITED_PACKAGE_ID);
	}

	/**
	 * The web page of the free edition in the store, for texts that people share.
	 */
	public static String getShortStoreFreeUrl() {
		if (Version.STORE == Store.AMAZON) return "https://www.amazon.com/gp/mas/dl/android?p=" + FREE_PACKAGE_ID;
		return "https://play.google.com/store/apps/details?id=" + FREE_PACKAGE_ID;
	}

	public static String getHockeyAppId() {
		return HOCKEY_APP_ID;
	}

	/**
	 * Deletes the photo of a "picture.<file name>" landscape from the picture folder.
	 */
	public static void deletePictureLandscape(String landscapeId) {
		String fileName = landscapeId.substring(LandscapeInfo.PICTURE_ID_PREFIX.length());
		File dir = new File(Environment.getExternalStorageDirectory(), YoLibrary.landscapePictureCacheExternalStoragePath);
		File file = new File(dir, fileName);
		if (file.exists() && !file.delete()) D.severe("deletePictureLandscape(), not deleted, path=" + file.getPath());
	}

	/**
	 * The store's app page for the package, in the store app.
	 */
	private static String getStorePageUrl(String packageId) {
		if (Version.STORE == Store.AMAZON) return "amzn://apps/android?p=" + packageId;
		return "market://details?id=" + packageId;
	}

	/**
	 * The landscape of the location (an id like "#home" is resolved), or the default landscape when it has none.
	 */
	public String getResolvedLandscapeStringForLocationId(String locationId) {
		String resolvedId = myLocationManager.resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		String landscapeId = info != null ? info.getLandscape() : null;
		if (landscapeId == null) landscapeId = myFavoriteLandscapes.getDefaultId();
		return landscapeId;
	}

	/**
	 * The ids of the locations the model refers to: the listed ones, the home, the geo location and the selected one.
	 */
	public ArrayList<String> collectUsedLocationIds() {
		ArrayList<String> ids = new ArrayList<String>(myLocationManager.getIds());
		addId(ids, myLocationManager.getHomeId());
		addId(ids, myLocationManager.getLastGeoLocationId());
		addId(ids, myLocationManager.resolveId(myLocationManager.getSelectedId()));
		return ids;
	}

	private static void addId(ArrayList<String> ids, String id) {
		if (id != null && !ids.contains(id)) ids.add(id);
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public LicenseManager getLicenseManager() {
		return myLicenseManager;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return myFavoriteLandscapes;
	}

	public WidgetInfos getWidgetInfos() {
		return myWidgetInfos;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}
}

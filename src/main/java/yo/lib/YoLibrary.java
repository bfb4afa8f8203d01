package yo.lib;

import java.util.HashMap;

import rs.lib.texture.TextureAtlas;

import yo.lib.ui.weather.WeatherIconPicker;

/**
 * What the library's views share on one thread (the GL thread of a stage): the UI atlas, which
 * the program loads and hands over, and the weather icon picker. Also the folders, relative to
 * the external storage, where the program keeps its files.
 */
public class YoLibrary {
	public static final String yowindowExternalStoragePath = "yo";
	public static final String landscapeGalleryExternalStoragePath = yowindowExternalStoragePath + "/landscapes";
	public static final String landscapePictureCacheExternalStoragePath = yowindowExternalStoragePath + "/cache/pictures";

	private static HashMap<Thread, YoLibrary> ourThreadToInstance = new HashMap<Thread, YoLibrary>();

	/**
	 * Owned by the library from when it is set: dispose() frees it.
	 */
	public TextureAtlas uiAtlas;

	private Thread myThread;
	private WeatherIconPicker myWeatherIconPicker;

	public static synchronized YoLibrary instantiate(Thread thread) {
		YoLibrary library = new YoLibrary(thread);
		ourThreadToInstance.put(thread, library);
		return library;
	}

	/**
	 * The library of the calling thread, null when none was made for it.
	 */
	public static synchronized YoLibrary getThreadInstance() {
		return ourThreadToInstance.get(Thread.currentThread());
	}

	private YoLibrary(Thread thread) {
		myThread = thread;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		if (myWeatherIconPicker == null) {
			myWeatherIconPicker = new WeatherIconPicker();
		}
		return myWeatherIconPicker;
	}

	public void dispose() {
		synchronized (YoLibrary.class) {
			if (ourThreadToInstance.get(myThread) == this) {
				ourThreadToInstance.remove(myThread);
			}
		}
		if (uiAtlas != null) {
			uiAtlas.dispose();
			uiAtlas = null;
		}
	}
}

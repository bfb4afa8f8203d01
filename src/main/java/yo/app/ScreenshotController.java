/*
 * Builds staged app-store screenshots. A debug menu picks a preset scene: a landscape, a fixed
 * clock, canned weather JSON from assets, a location name and an inspector state. A capture then
 * renders one GL frame, reads its pixels and saves them as a PNG under external storage. Work
 * moves between threads: scene setup and pixel reads run on the GL thread through
 * glThreadController, while dialogs, toasts and file writes run on the main thread. Scene
 * selection waits for the landscape task and then for season loading, and a locale process
 * recaptures the current shot once per ScreenshotLocale entry, chaining each capture from the end
 * of the previous one.
 */
package yo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtil;

import yo.app.activity.guide.TutorialTimeSwipeController;
import yo.app.debug.DummyAdapter;
import yo.app.view.AppView;
import yo.app.view.screen.AppScreen;
import yo.lib.YoLibrary;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.sky.model.SkyModel;

public class ScreenshotController {
	private final App myApp;
	/**
	 * Presets indexed by the menu ids "0" to "6", built lazily on the first selection.
	 */
	private ArrayList<ShotInfo> myShotInfos;
	/**
	 * Checked around the render and read-back steps of paintStageToBitmap; when it is true the
	 * capture yields null and the user is told it was cancelled.
	 */
	private boolean myIsCancelled;
	/**
	 * Path relative to the app's external storage folder; it must contain a slash, because glTake
	 * splits off the directory part to create it.
	 */
	private String myCurrentShotPath;
	private AlertDialog myProgressDialog;
	private AlertDialog myStoreShotsMenu;
	/**
	 * Index into myShotInfos of the scene last selected; -1 until a shot is chosen, and while it
	 * is -1 selectLocaleShot only switches the locale.
	 */
	private int myCurrentShotIndex = -1;
	private boolean myIsSwipeTutorialOpen = false;
	private boolean myIsMoonPinned = false;
	/**
	 * Play state of the stage when the menu opened, restored when the menu is dismissed; the
	 * Play/Pause item toggles it.
	 */
	private boolean myPlayBeforeMenu = false;
	/**
	 * Position in ScreenshotLocale.getLocaleInfos() for the next store shot; it advances after
	 * each save and wraps to 0 at the end.
	 */
	private int myShotCurrentLocaleIndex = 0;
	/**
	 * Set by takeNextStoreShot and cleared on the GL thread after the file is written, so a second
	 * request while one is pending is skipped.
	 */
	private boolean myTakingScreenshot = false;
	/**
	 * True while locales are being iterated; it is cleared when the last locale is done or a save
	 * fails, which stops the chain.
	 */
	private boolean myLocaleShotsProcess = false;

	/**
	 * Run from onSeasonReady once the selected scene has fully loaded; may be null.
	 */
	private Runnable myCurrentShotSelectionCallback;
	
	public ScreenshotController(App app) {
		myApp = app;
	}
	
	/**
	 * Entry point for one capture; external storage permission must be granted first, otherwise a
	 * toast is shown and nothing is captured.
	 */
	public void take(String path) {
		myCurrentShotPath = path;
		myApp.requestExternalStoragePermission(new PermissionCallback() {

			@Override
			public void onResult(boolean granted) {
				if (!granted) {
					Toast.makeText(myApp.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
					return;
				}
				take2();
			}
			
		});
	}
	
	/**
	 * Shows the progress dialog on the calling thread, then defers the frame capture to the GL
	 * thread, where the GL context is current.
	 */
	private void take2() {
		openProgressAlert();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				glTake();
			}
		};
		myApp.glThreadController.queueEvent(r);
	}
	
	/**
	 * Runs on the GL thread. On success it hands the bitmap to the main thread, which writes it
	 * and then posts the bookkeeping back to the GL thread, so the next store shot always starts
	 * from the GL thread.
	 */
	private void glTake() {
		final Bitmap bitmap = paintStageToBitmap();
		// A null bitmap means the capture was cancelled; the toast and the dialog dismissal are
		// posted to the main thread because they are UI work.
		if (bitmap == null) {
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(myApp.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
					myProgressDialog.dismiss();
				}
			};
			
			RsSystemContext.geti().mainThreadController.queueEvent(runnable);
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				// Example: a shot path of store_shots/<locale id>/p3.png resolves under the app's
				// external storage folder, and the text before the last slash is the directory
				// created below.
				String root = Environment.getExternalStorageDirectory().getPath() + "/" + YoLibrary.yowindowExternalStoragePath;		
				String path = root + "/" + myCurrentShotPath;
				int i = path.lastIndexOf("/");
				if ( i == -1){
					throw new RuntimeException("Unexpected path, \"/\" missing");
				}
				String dir = path.substring(0, i);
				File dirFile = new File(dir);
				// Creates any missing parent folders; the result is not checked, so a failure
				// shows up as the write exception below.
				dirFile.mkdirs();
		        try {
		        	D.p("exportBitmap(), path=" + path);
		        	exportBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
		        } catch (Exception e) {
		        	D.severe("file save error...\n" + e);
		        	Toast.makeText(myApp.getFragment().getActivity(), "file save error, path: " + path, Toast.LENGTH_SHORT).show();
		        	// A failed write stops the locale process, so the GL-side runnable below will
		        	// not queue another shot.
		        	myLocaleShotsProcess = false;
		        }
		        
				// The bitmap is released whether or not the write succeeded.
				bitmap.recycle();

				myProgressDialog.dismiss();
				
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						myTakingScreenshot = false;
						// Example: with three locales, a save at index 2 brings the index to 3,
						// which equals the size, so it wraps to 0 and the process ends. At index 0
						// or 1 the next locale is shot while the flag is still set. Manual
						// captures also advance the index.
						myShotCurrentLocaleIndex++;
						if (myShotCurrentLocaleIndex == ScreenshotLocale.getLocaleInfos().size()) {
							myShotCurrentLocaleIndex = 0;
							myLocaleShotsProcess = false;
						}
						else if (myLocaleShotsProcess) {
							takeNextStoreShot();
						}
					}
				};
				myApp.glThreadController.queueEvent(r);
			}
		};
		RsSystemContext.geti().mainThreadController.queueEvent(runnable);
	}
	
	/**
	 * Forces one draw of the current frame and reads back the whole stage area from the GL
	 * framebuffer, so it must run on the GL thread. Returns null if cancellation is seen before,
	 * between or after these steps.
	 */
	private Bitmap paintStageToBitmap() {
		Bitmap bitmap = null;

		AppView view = myApp.getView();
		if(!myIsCancelled){			
			view.getRenderer().onDrawFrame(null);
			if(!myIsCancelled){
				Stage stage = view.getStage();
				bitmap = BitmapUtil.createBitmapFromOpenGl(0, 0, stage.getWidth(), stage.getHeight());
				if(myIsCancelled)
					bitmap = null;
				else {
					// Declares the read-back pixels opaque before they are encoded.
					bitmap.setHasAlpha(false);
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Writes the bitmap to path in the given format; PNG is lossless, so the quality argument has
	 * no effect there. The stream is closed even when compression throws, and the toast appears
	 * only after a successful write, which makes this a main-thread call.
	 */
	protected void exportBitmap(Bitmap bitmap, Bitmap.CompressFormat f, int quality, String path) throws IOException{
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(f, quality, out);
			out.flush();
		} finally {
			out.close();
		}
		Toast.makeText(myApp.getFragment().getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The dialog is kept in myProgressDialog so the capture path can dismiss it after saving or
	 * cancelling.
	 */
	private void openProgressAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp.getFragment().getActivity());
		builder
			.setMessage(RsLocale.get("Please wait..."))
			.setCancelable(true)
			.setTitle("Taking screenshot");
		builder.setOnCancelListener(onProgressCancel );
		
		myProgressDialog = builder.create();
		myProgressDialog.show();
	}
	
	private DialogInterface.OnCancelListener onProgressCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};

	/**
	 * Pauses the stage on the GL thread while the menu is up. The menu dialog is built once and
	 * reused; clicks are forwarded to the GL thread as ids, and dismissing the menu restores the
	 * play state recorded here.
	 */
	public void openMenu() {
		Runnable r = new Runnable() {
			public void run() {
				AppScreen screen = myApp.getView().screen;
				YoStage stage = screen.yostage;
				myPlayBeforeMenu = stage.isPlay();
				if (stage.isPlay()) stage.setPlay(false);
			}
		};
		myApp.glThreadController.queueEvent(r);
		
		if (myStoreShotsMenu == null) {
			LayoutInflater inflater = (LayoutInflater)myApp.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View layout = inflater.inflate(R.layout.debug_list_layout, null);
	        
	        ArrayList<DummyAdapter.Item> itemList = new ArrayList<DummyAdapter.Item>();
	        // Ids "0" and "1" name different scenes in New Year debug mode, matching the first two
	        // presets that createShotInfos builds in that mode.
	        if (NewYearMonitor.DEBUG) {
		        itemList.add(new DummyAdapter.Item("New Year, night", "0"));
		        itemList.add(new DummyAdapter.Item("New Year, day", "1"));
	        }
	        else {
	        	itemList.add(new DummyAdapter.Item("Village, Current, Summer, day", "0"));
	        	itemList.add(new DummyAdapter.Item("Village, Summer, night", "1"));
	        }
	        itemList.add(new DummyAdapter.Item("Airport, Summer, night", "2"));
	        itemList.add(new DummyAdapter.Item("Seaside, Thunderstorm", "3"));
	        itemList.add(new DummyAdapter.Item("Oriental, Winter", "4"));
	        itemList.add(new DummyAdapter.Item("Town, Winter", "5"));
	        itemList.add(new DummyAdapter.Item("Americana, Spring", "6"));
	        itemList.add(new DummyAdapter.Item("Reset YoStage context", "resetYoStageContext"));
	        itemList.add(new DummyAdapter.Item("Play/Pause", "pause"));
	        itemList.add(new DummyAdapter.Item("Start shots process", "shotsProcess"));
	        
	        final ListView list = (ListView)layout.findViewById(R.id.debug_list);
	        list.setAdapter(new DummyAdapter(
	        			myApp.getFragment().getActivity(),
						R.layout.dummy_list_item, 
						R.id.dummy_list_item, 
						itemList.toArray(new DummyAdapter.Item[itemList.size()])));
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
					// Reads the id from the adapter item at the clicked position instead of using
					// pos directly as a shot index.
					final String id2 = ((DummyAdapter.Item)(list.getAdapter().getItem(pos))).id;
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							glOnItemClick(id2);
						}
					};
					myApp.glThreadController.queueEvent(r);
				}
	        });
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(myApp.getFragment().getActivity());
	        builder.setView(layout);
	        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					Runnable r = new Runnable() {
						public void run() {
							AppScreen screen = myApp.getView().screen;
							YoStage stage = screen.yostage;
							stage.setPlay(myPlayBeforeMenu);
						}
					};
					myApp.glThreadController.queueEvent(r);
				}
			});
	        myStoreShotsMenu = builder.create();
		}
		
		myStoreShotsMenu.show();
	}

	/**
	 * Numeric ids select a preset scene; any other id leaves index at -1 and is matched against
	 * the command names. Example: "3" selects the thunderstorm scene, while "pause" fails to parse
	 * and toggles playback.
	 */
	private void glOnItemClick(String id) {
		int index = -1;
		try {
			index = Integer.parseInt(id);
		}
		catch (NumberFormatException ex) {
		}
		if (index != -1) {
			selectShotContext(index, null);
		}
		if (id.equals("resetYoStageContext")) {
			resetYoStageContext();
		}
		else if (id.equals("pause")) {
			onPause();
		}
		else if (id.equals("shotsProcess")) {
			startLocaleShotsProcess();
		}
	}
	
	/**
	 * Flips the remembered play state and applies it, so the toggled state also survives closing
	 * the menu.
	 */
	private void onPause() {
		YoStage stage = myApp.getView().screen.yostage;
		myPlayBeforeMenu = !myPlayBeforeMenu;
		stage.setPlay(myPlayBeforeMenu);
	}
	
	/**
	 * Selects preset shotIndex: it clears leftover overlays, fixes the debug clock, overrides the
	 * location name and weather with asset JSON, sets inspector visibility and switches the
	 * landscape. onLandscapeReady and onSeasonReady finish the scene later and run
	 * selectionCallback. Throws when a weather asset cannot be loaded, and an index outside the
	 * preset list throws from get.
	 */
	public void selectShotContext(int shotIndex, Runnable selectionCallback) {
		if (myShotInfos == null) {
			myShotInfos = createShotInfos();
		}
		
		AppScreen screen = myApp.getView().screen;
		myCurrentShotIndex = shotIndex;
		myCurrentShotSelectionCallback = selectionCallback;
		
		cleanPrevShot();
		
		ShotInfo shotInfo = myShotInfos.get(shotIndex);
		MomentModel momentModel = myApp.getModel().getMomentModel();
		Location location = momentModel.location;
		float timeZone = momentModel.moment.getTimeZone();

		{ // set moment
			// Preset times are local to the current location, so the whole-hour part of the time
			// zone is subtracted to get GMT. Example: a 10:30 preset with timeZone 3 becomes 07:30
			// GMT; with 5.5 the cast drops the half hour and gives 05:30.
			Date date = TimeUtil.clone(shotInfo.live);
			date.setHours(date.getHours() - (int)timeZone);
			TimeUtil.setDebugGmt(date);
			// With a selected time the moment is fixed at it; otherwise it follows the faked live
			// clock.
			if (shotInfo.selectedTime != null) {
				date = TimeUtil.clone(shotInfo.selectedTime);
				date.setHours(date.getHours() - (int)timeZone);
				momentModel.moment.setGmt(date);
			}
			else {
				momentModel.moment.goLive();
			}
		}

		location.getInfo().setName(shotInfo.locationName);
		LocationManager lm = location.getLocationManager();
		// Invalidates before applying so the name change is propagated.
		lm.invalidate();
		lm.apply();

		// Current-weather start times are realigned to this moment, and forecast start times are
		// realigned to the location's time zone.
		Date liveTime = TimeUtil.createGmt();
		String path;
		JSONObject json = null;
		// current
		path = "weather/" + shotInfo.currentName;
		path += ".js";
		try {
			json = JsonUtil.loadFromAssets(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		}
		DebugWeatherUtil.adjustCurrentDomStartTime(json, liveTime);
		location.weather.current.metar.setDebugJson(json);
		// forecast
		try {
			json = JsonUtil.loadFromAssets("weather/" + shotInfo.forecastName + ".js");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		}
		DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
		location.weather.forecast.setDebugJson(json);
		
		// The moment model and its moment are both invalidated and re-applied so the new clock,
		// name and weather take effect together.
		momentModel.invalidateAll();
		momentModel.moment.invalidateAll();
		momentModel.apply();
		momentModel.moment.apply();
		
		// Shot 1 shows the time-swipe tutorial overlay, except on TV.
		if (shotIndex == 1 && !DeviceProfile.isTv) {
			openSwipeTutorial();
		}
		// TV always opens the inspector; tablets and phones use their own preset flags.
		screen.getInspectorFolderController().getView().setOpen(
				DeviceProfile.isTv ? true :
					DeviceProfile.isTablet ? shotInfo.openInspectorTablet : shotInfo.openInspector);
		
		if (shotInfo.landscapeId != null)
		{
			// A non-null task means the landscape is still switching, so the scene is finished
			// from onLandscapeSelectFinish instead of directly.
			Task landscapeTask = myApp.atomicSelectLandscape(shotInfo.landscapeId, true);
			if (landscapeTask != null) {
				landscapeTask.onFinishSignal.add(onLandscapeSelectFinish);
				return;
			}
		}
		
		onLandscapeReady();
	}
	
	/**
	 * Detaches itself from the task before continuing, so each registration leads to exactly one
	 * onLandscapeReady call.
	 */
	private EventListener onLandscapeSelectFinish = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			TaskEvent taskEvent = (TaskEvent)e;
			Task task = taskEvent.getTask();
			task.onFinishSignal.remove(this);
			onLandscapeReady();
		}
	};

	/**
	 * Undoes the overlays a previous shot may have left, as tracked by the two flags.
	 */
	private void cleanPrevShot() {
		if (myIsSwipeTutorialOpen) closeSwipeTutorial();
		if (myIsMoonPinned) unpinMoon();
	}

	private void openSwipeTutorial() {
		myIsSwipeTutorialOpen = true;
		TutorialTimeSwipeController tt = myApp.getController().requestTutorialTimeSwipeController();
		tt.isScreenShot = true;
		tt.start();
	}

	private void closeSwipeTutorial() {
		myIsSwipeTutorialOpen = false;
		TutorialTimeSwipeController tt = myApp.getController().requestTutorialTimeSwipeController();
		tt.isScreenShot = false;
		tt.cancel();
	}
	
	/**
	 * Places the moon at a fixed fraction of the sky width, at a height offset from the bottom
	 * scaled by the landscape's vector scale, then requests a sky update and applies it.
	 */
	public void pinMoon() {
		myIsMoonPinned = true;
		AppScreen screen = myApp.getView().screen;
		YoStage stage = screen.yostage;
		SkyModel skyModel = stage.getStageModel().getSkyModel();
		skyModel.screenshotMoonPoint = new Point(skyModel.getWidth() * 0.58f, skyModel.getHeight() - stage.getLandscape().getVectorScale() * 200f);
		skyModel.requestDelta();
		skyModel.apply();
	}

	/**
	 * Clears the pinned moon point; unlike pinMoon, it does not apply the sky model.
	 */
	public void unpinMoon() {
		myIsMoonPinned = false;
		AppScreen screen = myApp.getView().screen;
		YoStage stage = screen.yostage;
		stage.getStageModel().getSkyModel().screenshotMoonPoint = null;
	}

	/**
	 * Applies the stage model, then waits for any season load in progress before finishing; the
	 * one-shot listener removes itself.
	 */
	private void onLandscapeReady() {
		AppScreen screen = myApp.getView().screen;
		YoStage stage = screen.yostage;
		final Landscape landscape = stage.getLandscape();
		stage.getStageModel().apply();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener() {
				@Override
				public void onEvent(Event e)
				{
					landscape.onSeasonLoadFinish.remove(this);
					onSeasonReady();
				}
			});
			return;
		}
		
		onSeasonReady();
	}
	
	/**
	 * Final step: tells the landscape which preset is shown, pins the moon for shot 2, then
	 * signals the caller.
	 */
	private void onSeasonReady() {
		AppScreen screen = myApp.getView().screen;
		YoStage stage = screen.yostage;
		Landscape landscape = stage.getLandscape();
		landscape.setupScreenshot("" + myCurrentShotIndex);
		
		if (myCurrentShotIndex == 2) {
			pinMoon();
		}
		
		if (myCurrentShotSelectionCallback != null) {
			myCurrentShotSelectionCallback.run();
		}
	}
	
	/**
	 * Undoes the clock, weather and name changes of selectShotContext, but not the landscape or
	 * inspector: it clears the debug clock, returns the moment to live, and drops the debug
	 * weather and the name override.
	 */
	private void resetYoStageContext() {
		cleanPrevShot();
		Date date = null;
		TimeUtil.setDebugGmt(date);
		MomentModel momentModel = myApp.getModel().getMomentModel();
		Location lo = momentModel.location;
		momentModel.moment.goLive();
		momentModel.moment.invalidateAll();
		lo.weather.current.metar.setDebugJson(null);
		lo.weather.forecast.setDebugJson(null);
		lo.getInfo().setName(null);        
		momentModel.invalidateAll();
        momentModel.apply();
	}
	
	/**
	 * Switches the UI locale, then replaces the location name with the locale's name for the
	 * current shot, falling back to the preset name.
	 */
	private void selectLocaleShot(int index) {
		App app = myApp;
		AppScreen screen = app.getView().screen;
		Location model = app.getModel().getMomentModel().location;
        LocationInfo lInfo = model.getInfo();

		ScreenshotLocale.Info info = ScreenshotLocale.getLocaleInfos().get(index);
		ScreenshotLocale.selectLocale(info);
		if (myCurrentShotIndex == -1) return;
		ShotInfo shotInfo = myShotInfos.get(myCurrentShotIndex);
		// Example: shot 1 reads locationNames[0], and shot 3 reads locationNames[3].
		int nameIndex = myCurrentShotIndex == 1 ? 0 : myCurrentShotIndex; // same location for both daylight and night shots 
        String locationName = info.locationNames[nameIndex];
        if (locationName == null) locationName = shotInfo.locationName;
        lInfo.setName(locationName);
        LocationManager lm = model.getLocationManager();
        lm.invalidate();
        lm.apply();
	}
	
	public void startLocaleShotsProcess() {
		myLocaleShotsProcess = true;
		myShotCurrentLocaleIndex = 0;
		takeNextStoreShot();
	}
	
	/**
	 * Captures the current shot for the locale at myShotCurrentLocaleIndex. Example: on a phone
	 * with shot index 2 and New Year debug off, the path is store_shots/<locale id>/p3.png;
	 * tablets use t, TV uses tv, and New Year debug adds _ny.
	 */
	public void takeNextStoreShot() {
		if (myTakingScreenshot) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Toast.makeText(myApp.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		myTakingScreenshot = true;
		selectLocaleShot(myShotCurrentLocaleIndex);
		
		int shotNum = myCurrentShotIndex + 1;
		String localeId = ScreenshotLocale.getLocaleInfos().get(myShotCurrentLocaleIndex).id;
		final String path = "store_shots/" + localeId + "/" + (DeviceProfile.isTv ? "tv" : DeviceProfile.isTablet ? "t" : "p") + shotNum + (NewYearMonitor.DEBUG ? "_ny" : "") + ".png";
		Runnable r = new Runnable() {
			public void run() {
				take(path);
			}
		};
		// take is posted to the main thread because it shows dialogs and asks for permission.
		RsSystemContext.geti().mainThreadController.queueEvent(r);
	}
	
	/**
	 * Selects preset 6 with an empty callback, so nothing extra runs once it has loaded.
	 */
	public void openDefaultShot() {
		selectShotContext(6, new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
	}
	
	/**
	 * Builds the presets in list order so positions match the menu ids, with New Year debug mode
	 * replacing the first two. The Date constructor used here takes the year since 1900 and a
	 * zero-based month.
	 */
	private ArrayList<ShotInfo> createShotInfos() {
		ArrayList<ShotInfo> out = new ArrayList<ShotInfo>();
		ShotInfo info = null;
		
		if (NewYearMonitor.DEBUG) {
			info = new ShotInfo();
			info.currentName = "currentWinter";
			info.forecastName = "forecastWinter";
			info.live = new Date(117, 0, 11, 10, 30, 0);
			info.selectedTime = new Date(117, 0, 11, 18, 30, 0);
			info.openInspectorTablet = true;
			info.landscapeId = "com.yowindow.town";
			out.add(info);
			
			info = new ShotInfo();
			info.currentName = "currentWinter";
			info.forecastName = "forecastWinter";
			info.live = new Date(117, 0, 11, 10, 30, 0);
			info.openInspectorTablet = false;
			info.landscapeId = "com.yowindow.town";
			out.add(info);
		} else {
			// 0
			info = new ShotInfo();
			info.currentName = "currentSummerDay";
			info.forecastName = "forecastSummer";
			info.live = new Date(115, 5, 10, 6, 20, 0);
			info.liveSouthern = new Date(115, 0, 10, 9, 30, 0);
			info.openInspectorTablet = true;
			info.landscapeId = "com.yowindow.village";
			out.add(info);
			// 1
			info = new ShotInfo();
			info.currentName = "currentSummerDay";
			info.forecastName = "forecastSummer";
			info.live = new Date(115, 5, 10, 9, 30, 0);
			info.liveSouthern = new Date(115, 0, 10, 9, 30, 0);
			info.selectedTime = new Date(115, 5, 10, 19, 58, 0);
			info.selectedTimeSouthern = new Date(115, 0, 10, 19, 58, 0);
			info.openInspectorTablet = false;
			info.landscapeId = "com.yowindow.village";
			out.add(info);
		}
		// 2
		info = new ShotInfo();
		info.currentName = "currentSummerNight";
		info.forecastName = "forecastSummer";
		info.live = new Date(115, 5, 2, 0, 35, 0);
		info.openInspectorTablet = false;
		info.landscapeId = "com.yowindow.airport";
		info.locationName = "New York";
		out.add(info);
		// 3
		info = new ShotInfo();
		info.currentName = "currentThunderstorm";
		info.forecastName = "forecastThunderstorm";
		info.live = new Date(114, 6, 22, 14, 5, 0);
		info.liveSouthern = new Date(114, 1, 10, 8, 30, 0);
		info.openInspectorTablet = true;
		info.landscapeId = "com.yowindow.seaside";
		info.locationName = "Bali";
		out.add(info);
		// 4
		info = new ShotInfo();
		info.currentName = "currentWinter";
		info.forecastName = "forecastWinter";
		info.live = new Date(115, 11, 25, 11, 12, 0);
		info.openInspectorTablet = true;
		info.landscapeId = "com.yowindow.oriental";
		info.locationName = "Tokyo";
		out.add(info);
		// 5
		info = new ShotInfo();
		info.currentName = "currentWinter";
		info.forecastName = "forecastWinter";
		info.live = new Date(115, 0, 1, 11, 12, 0);
		info.openInspector = true;
		info.openInspectorTablet = true;
		info.landscapeId = "com.yowindow.town";
		info.locationName = "Prague";
		out.add(info);
		// 6
		info = new ShotInfo();
		info.currentName = "currentSummerDay";
		info.forecastName = "forecastSummer";
		info.live = new Date(115, 4, 10, 9, 15, 0);
		info.selectedTime = new Date(115, 4, 11, 18, 54, 0);
		info.landscapeId = "com.yowindow.americana";
		out.add(info);
		info.openInspector = true;
		info.openInspectorTablet = true;
		info.locationName = "Mansfield";
		out.add(info);
		
		return out;
	}
	
	/**
	 * Scene description for one preset: asset base names for current and forecast weather, the
	 * faked live time, an optional fixed selected time, a location name override, the landscape id
	 * and inspector visibility per device type.
	 */
	private static class ShotInfo {
		public String currentName;
		public String forecastName;
		boolean openInspector = false;
		boolean openInspectorTablet = false;
		Date live;
		Date liveSouthern;
		Date selectedTime;
		Date selectedTimeSouthern;
		String locationName;
		String landscapeId;
	}
}

/*
 * Hosts the main mobile screen: it builds a MobileApp in onCreateView, forwards each lifecycle
 * step to it and tears it down in onDestroy. In between, it turns intents, child activity results
 * and permission answers into changes of the selected location, landscape, time or alarm state.
 * Much of that input can arrive before the app has started, so it is parked in pending fields (ask
 * request, alarm intent, activity result, storage answer, photo task) and replayed by
 * afterAppStart. Scene work is queued to myApp.glThreadController and window and dialog work runs
 * on the UI thread. Queued tasks check myIsDestroyRequested because onDestroy disposes myApp and
 * sets it to null.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.a_2;
import com.b.a.b_2;
import com.b.a.e;
import com.b.a.f;
import com.b.a.g;
import com.b.a.j;
import com.b.a.m;
import com.google.android.gms.analytics.d;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.c_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.hockeyapp.android.h;
import net.hockeyapp.android.k;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.astro.EarthPosition;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.FileUtil;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.guide.GuideController;
import yo.app.activity.guide.TutorialTimeSwipeController;
import yo.app.alarm.AlarmProgram;
import yo.app.alarm.VillageAlarmProgram;
import yo.app.model.AppModel;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.FpsViewController;
import yo.app.view.screen.AlarmPromptController;
import yo.app.view.screen.TopHud;
import yo.host.Host;
import yo.host.model.GoogleGeoLocationMonitor;
import yo.host.model.HostModel;
import yo.host.model.LicenseManager;
import yo.host.model.Version;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsNotification;
import yo.host.model.options.OptionsSkyEraser;
import yo.host.model.options.OptionsSound;
import yo.host.model.options.OptionsWeather;
import yo.host.ui.BrowseForLandscapeControler;
import yo.host.ui.FiveStarDialogController;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.YoActivityUtil;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.host.ui.location.LocationGlobalContext;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.YoLibrary;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.loader.PhotoDataFromIntentLoader;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class MobileFragment extends MainFragment {
	/**
	 * When true, the lifecycle callbacks and handleIntent log each call; being static, it covers
	 * every instance at once.
	 */
	public static boolean DEBUG_LIFECYCLE = false;
	/**
	 * Created in onCreateView only after the early return for a poor Android exception, and
	 * disposed and set to null in onDestroy. Anything that runs later from a queue must check
	 * myIsDestroyRequested before touching it.
	 */
	protected MobileApp myApp;
	private FpsViewController myFpsViewController;
	/**
	 * Set true as the last step of a complete onCreateView. While it is false, onPause, onResume
	 * and the teardown block in onDestroy skip their work, so they never reach controllers that
	 * were never built.
	 */
	private boolean myIsLaunched = false;
	/**
	 * Holds the follow-up of a photo load that finished before the app started. afterAppStart runs
	 * it once and clears it, but only when no alarm intent is pending; a second early load
	 * replaces the first.
	 */
	private Runnable myTaskWaitingForAppStart;
	private boolean myWindowHasFocus = false;

	/**
	 * Decides whether incoming work runs at once or is parked: handleIntent, the photo loader and
	 * onNewIntent all test it.
	 */
	private boolean myAppStarted = false;

	/**
	 * The four ask fields describe a requested moment and location. handleIntent fills them for
	 * every non-alarm intent, and processAskedRequest consumes them once, on the GL thread.
	 */
	private boolean myIsAskPending = false;
	private String myAskedLocationId = null;
	private Date myAskedDate = null;
	private Date myAskedTime = null;

	/**
	 * Set together with myAlarmIntent when the alarm action arrives before start, so that
	 * afterAppStart can hand the saved intent to handleAlarmIntentAfterAppStart.
	 */
	private boolean myIsAlarmIntentPending = false;

	/**
	 * Non-null only while the built-in village program is playing; stopAlarmSound uses that to
	 * pick which stop path to take.
	 */
	private AlarmProgram myAlarmProgram;
	/**
	 * Created lazily by acquireAlarmWakeLock and set back to null only when releaseAlarmWakeLock
	 * releases a held lock.
	 */
	private android.os.PowerManager.WakeLock myAlarmWakeLock;

	/**
	 * True once afterAppStart has run on the main thread; activity results and storage-permission
	 * answers that come earlier are stored instead of handled.
	 */
	private boolean myIsStartedInMainThread = false;
	/**
	 * True once glAfterAppStart has added its listeners on the GL thread; onDestroy removes those
	 * listeners only when this is set.
	 */
	private boolean myIsStartedInGlThread = false;
	
	/**
	 * Minus one means no options result is waiting. onOptionsFinish stores the result code here
	 * while the activity state is not usable, and onPostResume processes it and resets it.
	 */
	private int myPendingOptionsResultCode = -1;
	
	/**
	 * Minus two means no stored answer. PackageManager uses 0 for granted and -1 for denied, so
	 * this marker cannot clash with a real grant result.
	 */
	private int myPendingStorageResult = -2;

	/**
	 * True from onPostResume until the next onPause; options results that open dialogs or
	 * activities wait for it.
	 */
	private boolean myIsActivityStateOk = false;

	private OverflowMenuController myOverflowMenuController;
	private FiveStarDialogController myFiveStarDialogController;
	/**
	 * Snapshot of the current location info, refreshed on the GL thread by glAfterAppStart and
	 * onLocationChange and once more in onDestroy. openRadarActivity reads its coordinates; it
	 * stays null until the first refresh.
	 */
	private LocationInfo myLastLocationInfo;

	/**
	 * Registered on myApp in onCreateView before preload starts, and removed again in onDestroy.
	 */
	private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
		public void onEvent(rs.lib.event.Event event) {
			afterLaunchWaitScreenShown();
		}
	};

	/**
	 * Sets the flag before calling afterAppStart, so myAppStarted is true even when afterAppStart
	 * returns early because destroy was requested.
	 */
	private EventListener onAfterAppStart = new EventListener(){
		public void onEvent(rs.lib.event.Event e){
			myAppStarted = true;
			afterAppStart();
		}
	};  
	private EventListener onAfterFadeIn = new EventListener(){
		public void onEvent(rs.lib.event.Event e){
		}
	};
	
	/**
	 * Added to the activity's configuration event in onCreateView and removed in onDestroy, so
	 * only the live MobileApp hears it.
	 */
	private EventListener onConfigurationChanged = new EventListener(){
		public void onEvent(rs.lib.event.Event e) {
			myApp.onConfigurationChanged();
		}
	};
	
	private ShareController myShareController;
	/**
	 * Created in afterAppStart and disposed in onDestroy; it is null before start.
	 */
	private GuideController myGuideController;
	/**
	 * Created on first need by restorePrivileges or by the GET_ACCOUNTS permission answer, then
	 * reused.
	 */
	private RestorePrivilegesController myRestorePrivilegesController;

	/**
	 * Each touch resets and restarts the five-second timer, so immersive mode is reapplied five
	 * seconds after the last touch rather than the first one.
	 */
	private EventListener onViewTouch = new EventListener(){
		public void onEvent(Event e) {
			myHideSystemUiTimer.reset();
			myHideSystemUiTimer.start();
		}
	};
	
	/**
	 * Registered after the first reflectOptions call in onCreateView and removed in onDestroy.
	 */
	private EventListener onOptionsChange = new EventListener() {
		public void onEvent(Event event) {
			reflectOptions();
		}
	};

	/**
	 * Registered in onStart and removed in onStop, so the indexed page follows the selected
	 * location only while the fragment is started.
	 */
	private EventListener onLocationManagerChange = new EventListener(){
		@Override
		public void onEvent(Event e) {
			updateAppIndexPage();
		}};
		
	/**
	 * Resolved location id of the page last handed to the index calls; updateAppIndexPage compares
	 * against it to avoid rebuilding the action for the same location.
	 */
	private String myAppIndexPageLocationId;

	/**
	 * Removes itself before reading the result, so a later run of the prompt does not fire this
	 * listener twice. Result 1 snoozes and finishes the activity, 2 dismisses, and any other value
	 * does nothing. The prompt is started from the GL queue, while snooze and dismiss change
	 * window flags and send broadcasts, so the work moves to the UI thread.
	 */
	private EventListener onAlarmPromptFinish = new EventListener() {
		public void onEvent(Event event) {
			AlarmPromptController controller = myApp.getView().screen.getAlarmPromptController();
			controller.onFinish.remove(onAlarmPromptFinish);
			int result = controller.result;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (myIsDestroyRequested) return;
					if(result == 1){
						snoozeAlarm();
						getActivity().finish();
					}
					else if(result == 2){
						dismissAlarm();
					}
				}
			});
		}
	};
	
	/**
	 * Request codes given to requestPermissions; onRequestPermissionsResult switches on them, so
	 * they must stay distinct.
	 */
	public static final int PRC_ATOMIC_LOCATION_PERMISSION = 1;
	public static final int PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION = 2;
	public static final int PRC_GET_ACCOUNTS = 3;
	
	/**
	 * Each callback is set only while its request is outstanding and is cleared around its
	 * invocation. The location callback also serves as the busy marker in
	 * atomicRequestLocationPermission.
	 */
	private PermissionCallback myLocationPermissionCallback;
	private PermissionCallback myStoragePermissionCallback;
	/**
	 * Set by shareWithPermission while paused; onResume clears it and shares.
	 */
	private boolean myIsSharePending;
	/**
	 * Added to the weather cache's out-of-memory event in onCreateView and removed in onDestroy.
	 * The cache file is sent only once storage permission is granted; otherwise a toast asks for
	 * the permission.
	 */
	private EventListener onWeatherCacheOutOfMemory = new EventListener(){

		@Override
		public void onEvent(Event e) {
			requestExternalStoragePermission(new PermissionCallback() {
				@Override
				public void onResult(boolean isGranted) {
					if (isGranted) {
						sendWeatherCache();
					} else {
						Toast.makeText(getActivity(), "Please give the permission to help us find the problem.", Toast.LENGTH_SHORT).show();
					}
				}
				
			});
		}
		
	};
	
	private EventListener onSystemUiAutoHideTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateImmersiveMode();
		}
	};
	
	/**
	 * Created in onCreateView with SYSTEM_UI_AUTO_HIDE_MS, first started in afterAppStart, and set
	 * to null in onDestroy after its tick listener is removed.
	 */
	private Timer myHideSystemUiTimer;

	private static final long SYSTEM_UI_AUTO_HIDE_MS = 5000L;

	/**
	 * Runs when the time-swipe tutorial finishes. An incomplete run leaves the option untouched,
	 * and the option write plus apply are queued to the main thread controller instead of running
	 * on the calling thread.
	 */
	private EventListener onTimeSwipeTutorialFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TutorialTimeSwipeController c = getApp().getController().requestTutorialTimeSwipeController();
			rs.lib.D.p("onTimeSwipeTutorialFinish(), complete=" + c.isComplete());
			if (!c.isComplete()) return;
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					OptionsGeneral.setTutorialComplete(true);
					Options.geti().apply();
				}});
		}
	};

	/**
	 * Built in onCreateView. onStart and onStop call into it, and updateAppIndexPage and
	 * endCurrentAppIndexAction pass it along with the index action.
	 */
	private c_2 myGoogleApiClient;

	/**
	 * With no home id yet, the tap opens location search flagged as the initial home search;
	 * otherwise it opens the organizer. Both paths start activities, so the choice is made on the
	 * main thread queue.
	 */
	private EventListener onLocationButtonAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					boolean isInitialHomeSearch = Host.geti().getModel().getLocationManager().getHomeId() == null;
					if (isInitialHomeSearch) {
						openLocationSearch(null, true);
					} else {
						openLocationOrganizer();
					}
				}
			});
		}
	};

	/**
	 * The index action currently in use, or null; updateAppIndexPage replaces it and
	 * endCurrentAppIndexAction clears it in onStop.
	 */
	private com.google.android.gms.a.a_2 myAppIndexAction;

	/**
	 * Refreshes the snapshot only when the delta marks everything or the info as changed; other
	 * location changes keep the old object.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DeltaEvent de = (DeltaEvent)e;
			LocationDelta d = (LocationDelta)de.delta;
			if (d.all || d.info) {
				myLastLocationInfo = myApp.getModel().getLocation().getInfo();
			}
		}
	};

	/**
	 * Holds the GL surface view and receives the system UI visibility flags for immersive mode.
	 */
	private android.widget.RelativeLayout myMainContentLayout;
	
	private MyBatchListener myBatchListener = new MyBatchListener();

	/**
	 * A single slot: a second result arriving before start overwrites the first, which is logged
	 * as severe.
	 */
	private ActivityResult myPendingActivityResult;

	/**
	 * Both offer paths scan the offer's features for the reference UNLIMITED; finding it marks the
	 * unlimited purchase in the LicenseManager and leads to a dialog.
	 */
	private class MyBatchListener implements e, f {
		
		@Override
		public void onRedeemAutomaticOffer(m offer) {
			rs.lib.D.p("onRedeemAutomaticOffer()");
			boolean itemPurchased = false;
			for (com.b.a.k feature: offer.c()) {
				String featureRef = feature.b();
				rs.lib.D.p("onRedeemAutomaticOffer(), featureRef=" + featureRef + ", value=" + feature.a());
				if ("UNLIMITED".equals(featureRef)) {
					itemPurchased = true;
				}
			}
			LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
			// The dialog appears only on the first grant, so an automatic offer delivered again to
			// an install that is already unlimited changes nothing.
			if (!licenseManager.isUnlimitedPurchased() && itemPurchased) {
				licenseManager.setUnlimitedPurchased(true);
				// The reward_message entry may be missing; displayRedeemResult then shows only the
				// granted line.
				String rewardMessage = (String)offer.b().get("reward_message");
				displayRedeemResult(rewardMessage);
			}
		}
		
		/**
		 * Builds the text as the reward message, a newline, then the localized granted line, or
		 * the granted line alone when the message is null; immersive mode is reapplied when the
		 * dialog is dismissed.
		 */
		private void displayRedeemResult(String rewardMessage) {
			Builder builder = new AlertDialog.Builder(getActivity());
			String text = RsLocale.get("Full Version privilege granted.") + "\n";
			builder.setMessage(rewardMessage!=null ? rewardMessage + "\n" + text : text);
			builder.setTitle("YoWindow");
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
				@Override
				public void onDismiss(DialogInterface dialog) {
					updateImmersiveMode();
				}
				
			});
			dialog.show();
		}

		@Override
		public void onURLWithCodeFound(String code) {
			rs.lib.D.p("onURLWithCodeFound(), code=" + code);
		}

		/**
		 * Any failure ends in the Unexpected code dialog through displayResult(false).
		 */
		@Override
		public void onURLCodeFailed(String code, j reason, g failure) {
			rs.lib.D.p("onURLCodeUnlockFailed(), code=" + code + ", reason=" + reason);
			displayResult(false);
		}

		/**
		 * A successful code whose offer lacks the UNLIMITED feature still shows the Unexpected
		 * code dialog, because displayResult receives itemPurchased.
		 */
		@Override
		public void onURLCodeSuccess(String code, m offer) {
			rs.lib.D.p("onURLCodeSuccess(), code=" + code + ", offer=" + offer);
			boolean itemPurchased = false;
			for (com.b.a.k feature: offer.c()) {
				String id = feature.b();
				rs.lib.D.p("featureRef=" + id + ", value=" + feature.a());
				if ("UNLIMITED".equals(id)) {
					itemPurchased = true;
				}
			}
			if (itemPurchased) {
				Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
			}
			displayResult(itemPurchased);
		}
		
	};

	/**
	 * Set on the geo location monitor in onCreateView and removed from it in onDestroy.
	 */
	private MyConnectionErrorHandler connectionErrorHandler = new MyConnectionErrorHandler();
	/**
	 * Minus one means no error code is waiting to be shown.
	 */
	private int myPendingConnectionErrorCode = -1;

	private class MyConnectionErrorHandler implements GoogleGeoLocationMonitor.ConnectionErrorHandler {

		@Override
		public void onConnectionError(ConnectionResult result) {
			// For the store value tested here, connection errors are ignored entirely.
			if (Version.STORE==HostModel.Store.AMAZON) return;
	        // In the first branch the result is handed the activity and
	        // RC_CONNECTION_FAILURE_RESOLUTION, and a SendIntentException is only logged.
	        // Otherwise its code is stored and shown at once unless paused; while paused,
	        // onPostResume shows it later.
	        if (result.a()) {
	            try {
	                result.a(getActivity(), RC_CONNECTION_FAILURE_RESOLUTION);
	            } catch (IntentSender.SendIntentException e) {
	                rs.lib.D.severe(e);
	            } 
	        } else {
	            myPendingConnectionErrorCode = result.c();
	            if (!myIsPaused) {
	            	showPendingConnectionErrorFragment();
	            }
	        }
		}
		
		/**
		 * Also called from onPostResume, which is how an error stored while paused reaches the
		 * user; before Honeycomb the code is only logged.
		 */
		public void showPendingConnectionErrorFragment() {
			if (myPendingConnectionErrorCode == -1) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                showErrorDialogHoneyComb(myPendingConnectionErrorCode);
            } else {
		        rs.lib.D.severe("error code=" + myPendingConnectionErrorCode);
            }
		}
		
		/**
		 * getErrorDialog can return null for a code it has no dialog for; then nothing is shown.
		 */
		private void showErrorDialogHoneyComb(int code) {
		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, getActivity(), RC_CONNECTION_FAILURE_RESOLUTION);
		    if (dialog != null) {
		    	com.google.android.gms.common.e.a(dialog).show(getMainActivity().getSupportFragmentManager(), "tag");
		    }
		 }
		
	}

	/**
	 * Loader id shared by restartLoader and destroyLoader in loadLandscape.
	 */
	private static final int LANDSCAPE_LOADER_ID = 1;


	/**
	 * Order matters here. The intent is read before myApp exists, so handleIntent only records
	 * alarm and ask requests while myAppStarted is false. The location selection is settled before
	 * MobileApp is built, and myApp's listeners are attached before preload.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(DEBUG_LIFECYCLE)rs.lib.D.p("MainActivity.onCreate(), action=" + getActivity().getIntent().getAction());

		myView = inflater.inflate(R.layout.mobile_root_fragment, container, false);

		DeviceProfile.isTv = false;  

		
		handleIntent(getActivity().getIntent());

		myGoogleApiClient = new c_2.a_2(getActivity())
	        .a(com.google.android.gms.a.c_2.a).b();

		getActivity().getWindow().setBackgroundDrawable(null);

		// Removed again in onDestroy.
		WeatherManager.geti().getCache().onOutOfMemoryError.add(onWeatherCacheOutOfMemory);
		analyticsOnCreate();
		// On a poor Android exception the dialog is shown and no view is returned. myApp and the
		// controllers are never built and myIsLaunched stays false, so the later lifecycle methods
		// skip their work.
		if(Host.geti().poorAndroidException != null) {
			openPoorAndroidDialog(Host.geti().poorAndroidException);
			return null; 
		}
		// The counter is per instance; a second creation on the same fragment is logged as severe,
		// but processing goes on.
		myOnCreateCounter++;
		if (myOnCreateCounter > 1) {
			rs.lib.D.severe("MainActivity.onCreate() called more than 1 time, count=" + myOnCreateCounter);
		}
		if (Version.STORE == HostModel.Store.BETA) {
			if (!"beta".equals("development")){
				hockeyCheckForUpdates();
			}
		}

		myOverflowMenuController = new OverflowMenuController(this);
		myShareController = new ShareController(this);
		myFiveStarDialogController = new FiveStarDialogController(this);
		myMainContentLayout = (RelativeLayout)myView.findViewById(R.id.main_content);

		if (rs.lib.D.debug) {
		}

		// The monitor may be absent, so the handler is set only when one exists.
		LocationManager lm = Host.geti().getModel().getLocationManager();
		GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor)lm.getGeoLocationMonitor();
		if (geoLocationMonitor != null) {
			geoLocationMonitor.setConnectionErrorHandler(connectionErrorHandler);
		}
		
		// An explicit locationId extra wins and is applied at once. Without it, a destroy more
		// than 120 seconds ago resets the selection to home: reopening 3 minutes after the last
		// destroy gives 180000 ms > 120000 ms, so home is selected, while after 90 seconds the old
		// selection stays.
		String locationId = getActivity().getIntent().getStringExtra("locationId");
		
		if (locationId != null) {
			lm.setSelectedId(locationId);
			lm.apply();
			Options.geti().invalidate();
		} else {
			Date weatherNewerThan = OptionsGeneral.getAppDestroyTimestamp();
			if (weatherNewerThan != null) {
				boolean isOld = new Date().getTime() - weatherNewerThan.getTime() > 120 * 1000;
				if (isOld) {
					lm.setSelectedId(Location.ID_HOME);
					lm.apply();
					Options.geti().invalidate();
				}
			}
		}
		
		// MobileApp is created only after the selection above has been applied and Options
		// invalidated.
		myApp = new MobileApp(this);
		myApp.onCreate();
		((MainActivity)myApp.getFragment().getActivity()).onConfigurationChanged.add(onConfigurationChanged);
		
		IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_SCREEN_ON);
		filter.addAction(android.content.Intent.ACTION_SCREEN_OFF);

		// updateSound reads myApp's sound manager, so it must follow the creation of myApp.
		updateSound();

		// Makes the volume keys control the music stream while this activity is in front.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		myHideSystemUiTimer = new Timer(SYSTEM_UI_AUTO_HIDE_MS, 1);
		myHideSystemUiTimer.onTick.add(onSystemUiAutoHideTick);
		myIsLaunched = true;

		// The count is raised after analyticsOnCreate has run, so that method sees the value from
		// before this launch: on the 31st launch it reads 30.
		int launchCount = OptionsGeneral.getLaunchCount() + 1;
		OptionsGeneral.setLaunchCount(launchCount);
		// Current options are applied once before subscribing, so sound and immersive state match
		// them even if no change event ever fires.
		reflectOptions();
		Options.geti().onChange.add(onOptionsChange);

		// All three listeners are attached before preload starts, so events raised during preload
		// are heard.
		myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
		myApp.onAfterFadeIn.add(onAfterFadeIn);
		myApp.onAfterStart.add(onAfterAppStart);
		myApp.preload(myMainContentLayout);
		
		Host.geti().getRemoteConfigController().fetch(getActivity());
		rs.lib.D.p("addInCubeEnabled=" + Host.geti().getRemoteConfigController().isBribeTraEnabled());
		
		return myView;
	}

	/**
	 * myIsDestroyRequested is set first, so GL and UI tasks still queued return early instead of
	 * touching myApp after it is disposed below.
	 */
	@Override
	public void onDestroy() {
		myIsDestroyRequested = true;
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.onDestroy()");
		if (myApp != null) {
			myApp.onAfterLaunchWaitScreenShown.remove(onAfterLaunchWaitScreenShown);
			myApp.onAfterStart.remove(onAfterAppStart);
		}

		WeatherManager.geti().getCache().onOutOfMemoryError.remove(onWeatherCacheOutOfMemory);
		
		if (HostModel.isFree()) {
			b_2.c(getActivity());
		}
		
		// Only a complete onCreateView built the controllers, timer and GL view that this block
		// disposes.
		if(myIsLaunched){
			GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor)Host.geti().getModel().getLocationManager().getGeoLocationMonitor();
			geoLocationMonitor.setConnectionErrorHandler(null);
			
			Options.geti().onChange.remove(onOptionsChange);
			// Unused picture landscapes are purged before the timestamp is saved. The timestamp
			// feeds the 120-second home reset in the next onCreateView, and apply persists it.
			purgePictureLandscapes();
			OptionsGeneral.setAppDestroyTimestamp(new java.util.Date());
			Options.geti().apply();
			
			if(myGuideController != null){
				myGuideController.dispose();
				myGuideController = null;
			}
			
			myHideSystemUiTimer.onTick.remove(onSystemUiAutoHideTick);
			myHideSystemUiTimer = null;
			
			myOverflowMenuController.dispose();
			myOverflowMenuController = null;
			myShareController.dispose();
			myShareController = null;
			myFiveStarDialogController.dispose();
			myFiveStarDialogController = null;
			
			if(myFpsViewController != null){
				myFpsViewController.dispose();
				myFpsViewController = null;
			}
			// The GL view loses its touch listener and is detached from the content layout before
			// myApp is disposed.
			AppGLSurfaceView glSurfaceView = myApp.getView().glView;
			glSurfaceView.onTouch.remove(onViewTouch);
			((RelativeLayout)myView.findViewById(R.id.main_content)).removeView(glSurfaceView);
			
			// The listeners added in glAfterAppStart exist only when it ran; the location info is
			// also snapshotted one last time for getLastLocationInfo.
			if (myIsStartedInGlThread) {
				Location location = myApp.getModel().getLocation();
				myLastLocationInfo = location.getInfo();

				location.onChange.remove(onLocationChange);
				myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.remove(onLocationButtonAction);
			}
			
			((MainActivity)myApp.getFragment().getActivity()).onConfigurationChanged.remove(onConfigurationChanged);
			myApp.dispose();
			myApp = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The new intent replaces the activity's intent, so afterAppStart and later getIntent calls
	 * see it. Before start, the ask request and the notification wait for afterAppStart instead of
	 * running here.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(DEBUG_LIFECYCLE)rs.lib.D.p("MainActivity.onNewIntent(), action=" + intent.getAction());
		if (HostModel.EDITION == HostModel.Edition.FREE) {
			b_2.a(getActivity(), intent);
		}
		getActivity().setIntent(intent);

		handleIntent(intent);

		if (myAppStarted) {
			processAskedRequest();
			String action = intent.getAction();
			if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && RsUtil.equal(intent.getStringExtra("origin"), "firebase-notification")) {
				processFirebaseNotification(intent);
			}
		}
	}

	public static final String ACTION_PREVIEW = "preview";

	private static final Pattern WEATHER_PAGE_REGEXP = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);

	/**
	 * True when the last path segment, lowercased, ends with .png, .jpg or .jpeg: a segment
	 * Photo.JPG passes, while photo.gif or an intent without data does not.
	 */
	private boolean isImageUri(Intent intent) {
		boolean imageFileJpegOrPng = false;
		Uri uri = intent.getData();
		if (uri != null) {
			String fileName = uri.getLastPathSegment();
			if (fileName != null) {
				fileName = fileName.toLowerCase();
				if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
					imageFileJpegOrPng = true; 
				}
			}
		}
		return imageFileJpegOrPng;
	}

	/**
	 * The MIME type must start with image and contain jpeg or png: image/jpeg and image/png pass,
	 * image/webp and a null type do not.
	 */
	private boolean isImageType(Intent intent) {
		boolean isImageType = false;
		String type = intent.getType();
		if (type != null && type.startsWith("image") && (type.contains("jpeg") || type.contains("png"))) {
			isImageType = true;
		}
		return isImageType;
	}
	
	private int myOnCreateCounter = 0;
	/**
	 * Sorts an intent into alarm trigger, landscape file or ask request; with a null intent only
	 * the AlarmInitReceiver call runs.
	 */
	private void handleIntent(Intent intent) {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.handleIntent(), intent: " + intent);
		if (intent == null) {
			AlarmInitReceiver.a(getActivity());
			return;
		}

		String action = intent.getAction();

		// The wake lock and screen flags are taken at once, even before start, so the screen stays
		// on until the alarm is handled.
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
			acquireAlarmWakeLock();
			if (!myAppStarted) {
				myIsAlarmIntentPending = true;
				myAlarmIntent = intent;
			} else {
				handleAlarmIntentAfterAppStart(intent);
			}
		}
		else{
			// Every non-alarm intent marks an ask as pending, even one without extras, and
			// processAskedRequest then uses whatever these fields hold.
			AlarmInitReceiver.a(getActivity());
			myIsAskPending = true;
			myAskedLocationId = intent.getStringExtra("locationId");
			myAskedDate = TimeUtil.parseIsoDate(intent.getStringExtra("date"));
			myAskedTime = TimeUtil.parseIsoDateAndTime(intent.getStringExtra("time"));
			action = intent.getAction();
			String dataString = intent.getDataString();
			
			// For a VIEW intent, a .yla data string, an image MIME type or an image file name
			// loads a landscape. Otherwise an http link matching the weather page pattern may
			// override the asked location with its location_id query value.
			if ("android.intent.action.VIEW".equals(action) && dataString != null) {
				if (dataString.endsWith(".yla") || isImageType(intent) || isImageUri(intent)) {
					loadLandscape(intent);
				} else if (dataString.indexOf("http://") == 0) {
					Uri uri = Uri.parse(dataString);
					Matcher matcher = WEATHER_PAGE_REGEXP.matcher(dataString);
					if (matcher.matches()) {
						String locationId = uri.getQueryParameter("location_id");
						if (locationId != null) {
							myAskedLocationId = locationId;
						}
					}
				}
			}
			
			// The referrer comes from the REFERRER extra or, failing that, the parsed
			// REFERRER_NAME string. Web schemes and android-app referrers lead to different values
			// passed to tracker.a.
			Uri referrer = getReferrerCompatible(intent);
			if(referrer != null){
				d tracker = Host.geti().getTracker();
				// this is for web URL 
				if (referrer.getScheme().equals("http") || referrer.getScheme().equals("https")) {
					tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("External links").b("web").a());
				} 
				else if (referrer.getScheme().equals(("android-app"))) {
					com.google.android.gms.a.b_2 appUri;
					appUri = com.google.android.gms.a.b_2.a(referrer);
					String host = appUri.b();
					if ("com.google.android.googlequicksearchbox".equals(host)) {
						tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("External links").b("Google app").a());
					} 
					else if ("com.google.appcrawler".equals(host)) {
						
					} 
				} 
			}
		}
	}

	/**
	 * restartLoader replaces any load running under the same id. When the load ends the loader is
	 * destroyed, so its result is delivered only once.
	 */
	private void loadLandscape(Intent intent) {
		final PhotoIO photoIO = new PhotoIO(getActivity());

		getLoaderManager().restartLoader(LANDSCAPE_LOADER_ID, null, new LoaderManager.LoaderCallbacks<PhotoData>() {

			@Override
			public Loader<PhotoData> onCreateLoader(
					int id, Bundle args) {
				return new PhotoDataFromIntentLoader(getActivity(), photoIO, intent);
			}

			@Override
			public void onLoadFinished(Loader<PhotoData> loader, final PhotoData photoData) {
				getLoaderManager().destroyLoader(LANDSCAPE_LOADER_ID);
				rs.lib.D.p(String.format("onLoadFinished: appStarted=%b, photoData=%s", myAppStarted, photoData));
				// A null result only shows a failure toast. Otherwise the photo is processed now,
				// or parked in myTaskWaitingForAppStart until afterAppStart, and the success toast
				// is shown either way.
				if (photoData == null) {
	            	Toast.makeText(getActivity(), "Photo data loading FAILED!", Toast.LENGTH_SHORT).show();
				}
				else {
					if (myAppStarted) {
						onPhotoDataLoaded(photoData);
					}
					else {
						myTaskWaitingForAppStart = new Runnable() {
							public void run() {
								onPhotoDataLoaded(photoData);
							}
						};
					}
	            	Toast.makeText(getActivity(), "Photo data loaded", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onLoaderReset(Loader<PhotoData> loader) {
			}
		});
	}

	/**
	 * A new photo opens the sky eraser with the saved sky eraser parameters, and its result
	 * returns under RC_SKY_ERASER. An existing landscape is opened directly and its photo data
	 * recycled afterwards.
	 */
	private void onPhotoDataLoaded(PhotoData photoData) {
		if (photoData.isNewPhoto()) {
        	OptionsSkyEraser options = new OptionsSkyEraser();
			startActivityForResult(SkyEraserActivity.getOpenPhotoDataIntent(getActivity(), photoData, options.getParams()), RC_SKY_ERASER);
		}
		else {
			openLandscapeFile(photoData);
			photoData.recycle();
		}
	}

	
	/**
	 * Reuses the browse controller's picture path by handing it an intent whose data is the
	 * landscape's directory URL; the controller's select handler then calls selectLandscape.
	 */
	private void openLandscapeFile(PhotoData photoData) {
		BrowseForLandscapeControler controler = new BrowseForLandscapeControler(getActivity());
		controler.setOnSelectHandler(new BrowseForLandscapeControler.OnSelect() {
			@Override
			public void run(String landscapeId) {
				selectLandscape(landscapeId);
			}
		});
		Intent data = new Intent();
		data.setData(Uri.parse(photoData.landscapeInfo.getDirUrl()));
		controler.onPictureSelected(0, data);
	}
	
	/**
	 * Request codes switched on by handleActivityResult; each must stay unique.
	 */
	public static final int RC_LOCATION_ORGANIZER = 1;
	public static final int RC_LOCATION_SEARCH = 2;
	public static final int RC_LANDSCAPE_ORGANIZER = 3;
	public static final int RC_OPTIONS = 4;
	public static final int RC_CONNECTION_FAILURE_RESOLUTION = 6;
	public static final int RC_LIVE_WALLPAPER_PICKER = 7;
	public static final int RC_SKY_ERASER = 8;
	public static final int RC_LOCATION_PROPERTIES = 9;
	public static final int RC_RADAR = 10;
	
	/**
	 * Counts child activities opened through onBeforeNativeUiOpen. onPause with a count above zero
	 * only decrements it; at zero the pause is treated as leaving the app. For example, opening
	 * settings raises it to 1, the pause that activity causes brings it back to 0 without starting
	 * timers, and a later press of Home calls onApplicationPause.
	 */
	private int myChildActivityCount = 0;

	/**
	 * Created on the first redeemCode call and reused after that.
	 */
	private RedeemController myRedeemController;

	/**
	 * Hides the splash view. When the status bar option is on and either the device runs API 19 or
	 * newer or immersive mode is off, the window leaves fullscreen; setFlags changes only the bits
	 * in its mask, so the second call clears FLAG_FORCE_NOT_FULLSCREEN. Otherwise the window goes
	 * fullscreen.
	 */
	private void afterLaunchWaitScreenShown() {
		myView.findViewById(R.id.splash_view).setVisibility(View.GONE);
		if (OptionsGeneral.isStatusBarVisible() && (Build.VERSION.SDK_INT >= 19 || !OptionsGeneral.isImmersiveModeEnabled())) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		updateImmersiveMode();
	}

	/**
	 * Replays what was parked before start, in this order: the stored activity result, the stored
	 * storage answer, the ask request, a notification in the launch intent, then the guide and the
	 * GL-thread part. A pending alarm intent takes precedence over the waiting photo task and the
	 * edition conflict check.
	 */
	public void afterAppStart() {
		if (myIsDestroyRequested) return;
		myFpsViewController = new FpsViewController(this);
		myFpsViewController.start();
		myAppStarted = true;
		myIsStartedInMainThread = true;
		myHideSystemUiTimer.start();
		
		// Replayed with fromHandler false, so handleActivityResult skips afterNativeUi for it.
		if (myPendingActivityResult != null) {
			handleActivityResult(
					myPendingActivityResult.getRequestCode(),
					myPendingActivityResult.getResultCode(),
					myPendingActivityResult.getIntent(),
					false);
		}
		
		// Minus two means no answer arrived before start; otherwise the stored grant code becomes
		// a boolean for the waiting storage callback.
		if (myPendingStorageResult != -2) {
			boolean isGranted = myPendingStorageResult == PackageManager.PERMISSION_GRANTED;
			onAtomicStoragePermission(isGranted);
		}

		myApp.getView().glView.onTouch.add(onViewTouch);

		processAskedRequest();

		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && RsUtil.equal(intent.getStringExtra("origin"), "firebase-notification")) {
			processFirebaseNotification(intent);
		}

		myGuideController = new GuideController(this);
		myGuideController.afterAppStart();

		myApp.glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				glAfterAppStart();
			}});

		if (myIsAlarmIntentPending) {
			handleAlarmIntentAfterAppStart(myAlarmIntent);
		} else { 
			if(myTaskWaitingForAppStart != null){
				myTaskWaitingForAppStart.run();
				myTaskWaitingForAppStart = null;
			}
			// An unlimited edition that finds the free package installed shows a conflict alert,
			// except in debug builds.
			if (HostModel.EDITION == HostModel.Edition.UNLIMITED && !rs.lib.D.debug && RsAndroidUtil.isPackageInstalled(getActivity(), "yo.app.free")) {
				YoActivityUtil.openUnlimitedVsFreeConflictAlert(getActivity());
			}
		}
	}

	/**
	 * Runs on the GL thread; its flag tells onDestroy that the location and location-button
	 * listeners added here must be removed.
	 */
	private void glAfterAppStart() {
		if (myIsDestroyRequested) return;
		
		myIsStartedInGlThread = true;
		
		Location location = myApp.getModel().getLocation();
		myLastLocationInfo = myApp.getModel().getLocation().getInfo();
		location.onChange.add(onLocationChange);

		myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.add(onLocationButtonAction);
		// The stage-detach hook acts only in clean-screen shooting mode, where it reveals the top
		// HUD if it is not expanded.
		myApp.getController().onSingleStageDetach = new Runnable() {
			@Override
			public void run() {
				final TopHud hud = myApp.getView().screen.getTopHud();
				if (rs.lib.D.SCREEN_SHOOTING_CLEAN_SCREEN) {
					if (!hud.isExpanded()) {
						hud.revealSwipe();
					}
				}
			}};
	}

	/**
	 * Alarm intent saved by handleIntent before start; afterAppStart replays it.
	 */
	private Intent myAlarmIntent;

	/**
	 * True when the directory URL is non-empty and ends with yla; there is no dot check, so any
	 * URL ending in those three letters counts.
	 */
	private boolean isYla(LandscapeInfo landscapeInfo){
		String dirUrl = landscapeInfo.getDirUrl();
		return !TextUtils.isEmpty(dirUrl) && dirUrl.endsWith("yla");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up what onStop undoes: the free edition's listener in both roles, the client call, the
	 * index page and the location manager subscription.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.onStart()");
		myApp.onStart();
		if (HostModel.isFree()) {
			b_2.a_2.a((f) myBatchListener);
			b_2.a_2.a((e) myBatchListener);
			b_2.a(getActivity());
		}
		
		myGoogleApiClient.c();
		updateAppIndexPage();
		Host.geti().getModel().getLocationManager().onChange.add(onLocationManagerChange);
	}

	/**
	 * Undoes onStart in reverse; an active index action is ended first, which also clears the
	 * stored page id.
	 */
	@Override
	public void onStop() {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.onStop()");
		myApp.onStop();
		if (HostModel.isFree()) {
			b_2.b(getActivity());
		}
		Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
		if (myAppIndexAction != null) {
			endCurrentAppIndexAction();
		}
		myGoogleApiClient.d();
		super.onStop();
	}
	
	@Override
	public void onPause() {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.onPause()");
		super.onPause();
		// Before launch has finished, or after destroy was requested, nothing below has the
		// objects it needs.
		if (!myIsLaunched) return;
		if(myIsDestroyRequested){
			return;
		}
		
		myIsActivityStateOk  = false;
		h.b(getActivity());
		updateSound();

		myIsPaused = true;
		myApp.onPause();
		// While myApp is still preloading the method stops here, leaving the ask fields, the
		// alarm, the child count and the cache flush untouched.
		if (myApp.isPreloading()) {
			return;
		}

		// The ask fields are cleared but myIsAskPending is not, so a request still pending at the
		// next processAskedRequest has no date, time or location and goes live.
		myAskedLocationId = null;
		myAskedDate = null;
		myAskedTime = null;
		// An alarm still ringing when the screen is left is snoozed and its prompt cancelled on
		// the GL thread; snoozeAlarm sets myAlarmInstance to null, so this happens once per alarm.
		if(myAlarmInstance != null){
			releaseAlarmWakeLock();
			snoozeAlarm();
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDestroyRequested) return;
					AlarmPromptController result = myApp.getView().screen.getAlarmPromptController();
					if(result.isRunning()) result.cancel();
				}
			});
		}
		
		if (myChildActivityCount == 0) {
			onApplicationPause();
		}
		else {
			myChildActivityCount--;
		}
		
		flushHttpCache();
	}

	/**
	 * Starts myApp's timers that reset to live time and to home; reached only when the pause was
	 * not caused by a child activity.
	 */
	private void onApplicationPause() {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("onApplicationPause()");
		myApp.startResetToLiveTimer();
		myApp.startResetToHomeTimer();
	}

	@Override
	public void onResume() {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("MainActivity.onResume()");
		super.onResume();
		if(!myIsLaunched || myIsDestroyRequested) return;
		h.a(getActivity());
		if(Version.RELEASE) hockeyCheckForCrashes();
		// The block runs only after a pause that onPause recorded. It resumes myApp, replays a
		// pending ask, performs a share deferred while paused and reapplies immersive mode.
		if(myIsPaused){
			myIsPaused = false;
			myApp.onResume();
			updateSound();

			if (myAppStarted) {
				processAskedRequest();
			}
			if (myIsSharePending) {
				myIsSharePending = false;
				getShareController().share();
			}
			updateImmersiveMode();
		}
	}

	private void reflectOptions() {
		updateSound();
		updateImmersiveMode();
	}
	
	/**
	 * Window flags turn the screen on, keep it on, show the activity over the lock screen and
	 * dismiss the keyguard. The wake lock is created once, tagged with the activity class name,
	 * and acquired only when not already held, so repeated alarm intents do not stack
	 * acquisitions.
	 */
	private void acquireAlarmWakeLock() {
		rs.lib.D.p("acquireAlarmWakeLock()");
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		

		PowerManager powerManager = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (myAlarmWakeLock == null) {
			rs.lib.D.p("acquireWakeLock(): creating wake lock ...");
			myAlarmWakeLock = powerManager.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, getActivity().getClass().getSimpleName()); 
		}
		if (!myAlarmWakeLock.isHeld()) {
				myAlarmWakeLock.acquire();
		}
	}

	/**
	 * Clears the same five window flags; the wake lock is released and dropped only if held,
	 * otherwise the existing object is kept for reuse.
	 */
	private void releaseAlarmWakeLock() {
		rs.lib.D.p("releaseAlarmWakeLock()");
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		if (myAlarmWakeLock != null && myAlarmWakeLock.isHeld()) {
			myAlarmWakeLock.release();
			myAlarmWakeLock = null;
		}
	}
	
	/**
	 * One-shot: the flag is cleared and the fields copied before queueing, so onPause clearing
	 * them later cannot change the queued task. A date wins over a time, and with neither the
	 * moment goes live; with both a date and a time set, only the date is applied. The location
	 * switches only when it differs from the resolved current id.
	 */
	private void processAskedRequest() {
		if (myIsAskPending) {
			myIsAskPending = false;
			final String locationId = myAskedLocationId;
			final Date date = myAskedDate;
			final Date time = myAskedTime;
			
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDestroyRequested) return;
					AppModel model = myApp.getModel();
					Moment moment = model.getMomentModel().moment;
					if (date != null) {
						moment.setLocalDay(date);
					}
					else if (time != null) {
						moment.setLocalTime(time);
					}
					else {
					    moment.goLive();
					}
					moment.apply();
					if (locationId != null) {
						Location location = model.getLocation();
						if (!RsUtil.equal(location.getResolvedId(), locationId)) {
							myApp.atomicSelectLocation(locationId, false);
						}
					}
				}
			});
		}
	}

	/**
	 * Back is consumed only in screenshot or video-capture mode, where it advances to the next
	 * shot or script; otherwise false lets the activity handle it.
	 */
	@Override
	public boolean onBackPressed() {
		boolean handled = true;
		if (rs.lib.D.SCREEN_SHOOTING) {
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					myApp.requestScreenshotController().takeNextStoreShot();
				}});
		} else if(rs.lib.D.VIDEO_CAPTURE){
			myApp.glThreadController.queueEvent(new Runnable(){
				@Override
				public void run() {
					myApp.requestVideoCaptureController().startNextScript();
				}});
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (DEBUG_LIFECYCLE) rs.lib.D.p("onWindowFocusChanged(), hasFocus=" + hasFocus);
		myWindowHasFocus = hasFocus;
		updateSound();
	}

	/**
	 * Before afterAppStart has run, the result goes into the single pending slot for replay.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (myIsStartedInMainThread) {
			handleActivityResult(requestCode, resultCode, data, true);
		}
		else {
			if (myPendingActivityResult != null) {
				rs.lib.D.severe("onActivityResult(), myPendingActivityResult is not null, overwritten");
			}
			myPendingActivityResult = new ActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * From here until onPause the activity state is usable, so a waiting options result and a
	 * stored connection error are handled now.
	 */
	@Override
	public void onPostResume() {
		myIsActivityStateOk = true;
		if (myPendingOptionsResultCode != -1) {
			processOptionsResult(myPendingOptionsResultCode);
			myPendingOptionsResultCode = -1;
		}
		connectionErrorHandler.showPendingConnectionErrorFragment();
	}
	
	/**
	 * fromHandler is true for live results and false for the replay in afterAppStart, and only
	 * live results call afterNativeUi. All results are dropped when the GL controller is gone.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean fromHandler) {
		rs.lib.D.p(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		if (myApp.glThreadController == null) {
			rs.lib.D.severe("glThreadController is null, skipped");
			return;
		}
		switch (requestCode) {
		case RC_LOCATION_ORGANIZER:
			onLocationOrganizerFinish(resultCode, data);
			if (fromHandler) afterNativeUi();
			// After location, search, landscape and options results, a launch or timezone
			// exception saved earlier is rethrown here on the main thread.
			throwDelayedException();
			break;
		case RC_LOCATION_SEARCH:
			onLocationSearchFinish(resultCode, data);
			if (fromHandler) afterNativeUi();
			throwDelayedException();
			break;
		case RC_LANDSCAPE_ORGANIZER:
			onLandscapeOrganizerFinish(resultCode, data);
			if (fromHandler) afterNativeUi();
			throwDelayedException();
			break;
		// The sky eraser and location properties results call afterNativeUi before their own
		// handling; the other cases call it after.
		case RC_SKY_ERASER:
			if (fromHandler) afterNativeUi();
			onSkyEraserFinish(resultCode, data);
			break;
		case RC_OPTIONS:
			onOptionsFinish(resultCode, data);
			if (fromHandler) afterNativeUi();
			throwDelayedException();
			break;
		case RC_LOCATION_PROPERTIES:
			if (fromHandler) afterNativeUi();
			onLocationPropertiesFinish(data);
			break;
		case RC_LIVE_WALLPAPER_PICKER:
			rs.lib.D.p("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
			break;
		case RC_RADAR:
			if (fromHandler) afterNativeUi();
			break;
		}
	}

	/**
	 * A stored launch exception is wrapped in a RuntimeException. The timezone exception is thrown
	 * as it is, which the language allows only because it is unchecked.
	 */
	private void throwDelayedException() {
		if (Host.geti().launchException != null) {
			throw new RuntimeException(Host.geti().launchException);
		}
		if (TimeUtil.parsedTimezoneOffsetException != null) {
			throw TimeUtil.parsedTimezoneOffsetException;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// An empty result array, which the platform delivers when the request is interrupted, is
		// ignored and leaves any stored callback in place.
		if (grantResults.length == 0) return;
		switch (requestCode) {
		case PRC_ATOMIC_LOCATION_PERMISSION:
			if (myLocationPermissionCallback != null) {
				// The callback is cleared before it runs, so it may start another location request
				// right away.
				PermissionCallback c = myLocationPermissionCallback;
				myLocationPermissionCallback = null;
				c.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
			}
			break;
		case PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION:
			// Only the first grant result is read, since each request here asks for a single
			// permission; before start, the raw code is parked for afterAppStart.
			boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (myIsStartedInMainThread) {
				onAtomicStoragePermission(isGranted);
			} else {
				myPendingStorageResult = grantResults[0];
			}
			break;
		case PRC_GET_ACCOUNTS:
			// granted or refused, the controller tells what it found: asking again would ask forever
			if (myRestorePrivilegesController == null) {
				myRestorePrivilegesController = new RestorePrivilegesController(this);
			}
			myRestorePrivilegesController.start();
		}
	}

	/**
	 * Only one location request may run: a second caller gets false at once. An already granted
	 * permission calls back true synchronously; otherwise the answer arrives in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		if (myLocationPermissionCallback != null) {
			rs.lib.D.severeStackTrace("atomicRequestLocationPermission() is already running, skipped");
			callback.onResult(false);
			return;
		}
		int checkResult;
		checkResult = getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (checkResult == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		myLocationPermissionCallback = callback;
		requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PRC_ATOMIC_LOCATION_PERMISSION);
    }
	
	
	/**
	 * Handles the result now only when the activity state is usable; otherwise it waits for
	 * onPostResume.
	 */
	private void onOptionsFinish(int resultCode, Intent data) {
		if (!myIsActivityStateOk) {
			myPendingOptionsResultCode = resultCode;
		}
		else {
			processOptionsResult(resultCode);
		}
	}

	/**
	 * Result codes from the settings activity: 1 opens the unlimited store page, 3 redeems a code,
	 * 4 restores privileges, 5 sends a report, and 6 opens the daydream picker if something
	 * handles dream settings. Other codes do nothing.
	 */
	private void processOptionsResult(int resultCode) {
		if (resultCode == 1) {
			myApp.openYoWindowUnlimitedStorePage();
		} else if (resultCode == 3) {
			redeemCode();
		}
		else if (resultCode == 4) {
			restorePrivileges();
		} 
		else if (resultCode == 5) {
			sendReport();
		} else if (resultCode == 6) {
			Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
			if (RsAndroidUtil.isCallable(getActivity(), intent)) {
				openDaydreamPicker();
			}
		}
	}

	private void afterNativeUi() {
        onAfterNativeUiClosed();
	}
	
	/**
	 * Reaches HttpResponseCache through reflection. With no cache installed, getInstalled returns
	 * null and nothing is flushed; any exception, including a missing class, is swallowed so
	 * onPause never fails here.
	 */
	private void flushHttpCache() {
    	try {
    		Class<?> responseCacheType = Class.forName("android.net.http.HttpResponseCache");
    		Object httpCache = responseCacheType.getMethod("getInstalled").invoke(null);
    		if (httpCache != null) {
    			responseCacheType.getMethod("flush").invoke(httpCache);
    		}
    	} catch (Exception e) {
    	}
    }
	
	/**
	 * Shown instead of the app when launch failed; OK finishes the activity.
	 */
	private void openPoorAndroidDialog(Exception ex) {
		Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(ex.getMessage() + "\nProbably your Android software was modified");
		builder.setTitle("YoWindow cannot be launched");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
							getActivity().finish();
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * processOptionsResult checks that the dream settings intent is callable before calling this.
	 */
	@TargetApi(18)
	private void openDaydreamPicker() {
		Intent intent;
		intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
		RsAndroidUtil.isCallable(getActivity(), intent);
		startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an alarm list already in the task, finishing activities above
	 * it, instead of stacking another.
	 */
	public void openAlarmClockActivity() {
		Intent intent;
		intent = new Intent(getActivity(), AlarmListActivity.class);
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void hockeyCheckForUpdates() {
    	String appId = HostModel.getHockeyAppId();
		k.a(getActivity(), appId);
	}
	
	private void hockeyCheckForCrashes() {
    	String appId = HostModel.getHockeyAppId();
		net.hockeyapp.android.b_2.a(getActivity(), appId);
	}

	/**
	 * Must run before each child activity is started, so the pause it causes is not taken for
	 * leaving the app.
	 */
	public void onBeforeNativeUiOpen() {
		myChildActivityCount++;
		myApp.beforeNativeUiOpen();
	}
	
	/**
	 * Throws instead of continuing when myApp has no GL thread controller.
	 */
	public void onAfterNativeUiClosed() {
		if (myApp.glThreadController == null) throw new RuntimeException("glThreadController is null");
		myApp.afterNativeUiClosed();
	}
	
	public App getApp(){
		return myApp;
	}
	
	public AppModel getModel(){
		return getApp().getModel();
	}
	
	@Override
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}
	
	public boolean isLaunched() {
		return myIsLaunched;
	}
	
	/**
	 * Null until the GL thread fills it; it keeps the last value even after onDestroy.
	 */
	public LocationInfo getLastLocationInfo() {
		return myLastLocationInfo;
	}

	/**
	 * A missing or non-numeric versionCode extra makes parseInt throw; the exception is logged and
	 * the version check is skipped. With installed version code 500 and extra 510, the update
	 * alert appears and no landscape offer is shown. With 500 or lower, a landscape extra opens
	 * the rich dialog for the Americana id and a plain offer for any other id.
	 */
	private void processFirebaseNotification( Intent intent) {
	    String title = intent.getStringExtra("title");
	    String text = intent.getStringExtra("message");
	    String id = intent.getStringExtra("id");
	    
	    d tracker = Host.geti().getTracker();
	    tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("notifications").b("id=" + id).a());
	    
	    int versionCode = -1;
	    try {
	    	versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
	    }
	    catch (NumberFormatException e) {
	    	rs.lib.D.severe(e);
	    }
	    boolean isOutdatedVersion = false;
	    
	    if (versionCode != -1) {
		    try {
		    	PackageManager packageManager = getActivity().getPackageManager();
		    	PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		    	isOutdatedVersion = packageInfo.versionCode < versionCode;
		    } catch (NameNotFoundException e) {
		    	rs.lib.D.severe(e);
		    }
	    }

		if (isOutdatedVersion) {
		    openUpdateAppAlert(title);
		} else {
			String landscapeRef = intent.getStringExtra("landscape");
			if (landscapeRef != null) {
				tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("notifications").b("openLandscapeOffer, landscape=" + landscapeRef).a());
				if (RsUtil.equal(landscapeRef, "com.yowindow.americana")) {
					alertNewLandscape(AMERICANA_ALERT_INFO, null);
				} else {
					openLandscapeOffer(title, text, landscapeRef);
				}
			}
		}
	}
	public static NewLandscapeAlertInfo AMERICANA_ALERT_INFO = new NewLandscapeAlertInfo(
			"com.yowindow.americana", 356, R.drawable.americana_preview_640);

	/**
	 * The title always names Americana; only the landscape id and the screenshot come from
	 * alertInfo, and onComplete runs when the dialog is dismissed.
	 */
	public void alertNewLandscape(NewLandscapeAlertInfo alertInfo, Runnable onComplete) {
		d tracker = Host.geti().getTracker();
		tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("offers").b("new landscape id=" + alertInfo.landscapeId).a());
		openRichLandscapeOffer(RsLocale.get("New landscape") + " - " +  RsLocale.get("Americana"), alertInfo.landscapeId, alertInfo.screenshotDrawable, onComplete);
	}

	/**
	 * A NullPointerException while creating the builder is rethrown with myIsDestroyRequested in
	 * the message. Both the Open button and a tap on the image queue the landscape selection on
	 * the GL thread; the image tap also dismisses, and every dismissal, however caused, runs
	 * onComplete.
	 */
	private Dialog openRichLandscapeOffer(String title, final String landscapeString, int screenshotDrawableId, final Runnable onComplete) {
		android.support.v7.app.AlertDialog.Builder builder;
		try {
			builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		}
		catch (NullPointerException exception) {
			throw new RuntimeException("openRichLandscapeOffer(), myIsDestroyRequested=" + myIsDestroyRequested + ", caused by...\n" + RsUtil.formatStackTrace(exception));
		}
		LayoutInflater inflater = android.view.LayoutInflater.from(getActivity());
		android.view.View v = inflater.inflate(R.layout.new_landscape_dialog_layout, null);
		builder.setView(v).setTitle(title).setCancelable(true)
	           .setPositiveButton(RsLocale.get("Open"), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
					    myApp.glThreadController.queueEvent(new Runnable(){
	 						@Override
	 						public void run() {
	 		                	myApp.atomicSelectLandscapeToCurrentLocation(landscapeString, false);
	 						}
	 					});
	               }
	           });
		
		final Dialog dialog = builder.create();
		ImageView imageView = (ImageView) v.findViewById(R.id.image);
		imageView.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), screenshotDrawableId, null));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    myApp.glThreadController.queueEvent(new Runnable(){
						@Override
						public void run() {
		                	myApp.atomicSelectLandscapeToCurrentLocation(landscapeString, false);
						}
					});
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
		dialog.show();
		
		return dialog;
	}

	/**
	 * Cancelable, with a single Open button that queues the landscape selection on the GL thread;
	 * the final copy lets the inner class read the argument.
	 */
	private void openLandscapeOffer(String title, String text, String landscapeString) {
		Builder builder = new AlertDialog.Builder(getActivity());
        final String landscapeString_ = landscapeString;
        builder.setTitle(title).setMessage(text)
		.setCancelable(true)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(RsLocale.get("Open"), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				myApp.glThreadController.queueEvent(new Runnable(){
					@Override
					public void run() {
	                	myApp.atomicSelectLandscapeToCurrentLocation(landscapeString_, false);
					}
				});
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The Update button leads to openStoreRatePage.
	 */
	private void openUpdateAppAlert(String title) {
		String message = RsLocale.get("You need to update YoWindow");
		Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
			.setCancelable(true)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(title)
			.setPositiveButton(RsLocale.get("Update"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					openStoreRatePage();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Without an _id extra the lock is released and nothing rings. With one, a non-null instance
	 * for that id starts the sound on the UI thread and the prompt on the GL thread; a null
	 * instance also releases the lock.
	 */
	private void handleAlarmIntentAfterAppStart(Intent intent) {
		if (!intent.hasExtra("_id")) {
			rs.lib.D.p("handleAlarmIntent(), alarm intent has NO alarm instance id!!!");
			releaseAlarmWakeLock();
		}
		else {
			long alarmInstanceId = intent.getLongExtra("_id", -1);
			myAlarmInstance = a_2.a(getActivity().getContentResolver(), alarmInstanceId);
			rs.lib.D.p("handleAlarmIntent(), alarmInstance=" + myAlarmInstance);

			if (myAlarmInstance != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						startAlarmSound(myAlarmInstance);
					}
				});
				myApp.glThreadController.queueEvent(new Runnable() {
					public void run() {
						if (myIsDestroyRequested) return;
						AlarmPromptController c = myApp.getView().screen.getAlarmPromptController();
						c.onFinish.add(onAlarmPromptFinish);
						c.start();
					}
				});
			} else {
				releaseAlarmWakeLock();
			}
		}
	}

	/**
	 * Non-null while an alarm is being handled; dismissAlarm and snoozeAlarm clear it, and onPause
	 * snoozes whatever is still here.
	 */
	private a_2 myAlarmInstance;

	/**
	 * The broadcast intent is built from myAlarmInstance before the field is cleared.
	 */
	private void dismissAlarm() {
		releaseAlarmWakeLock();
		stopAlarmSound();
		Intent dismissAlarm = AlarmStateManager.a(getActivity().getApplicationContext(), "DISMISS_TAG", myAlarmInstance, Integer.valueOf(7));
		myAlarmInstance = null; // set to null afterwards so that in onPause we don't call snoozeAlarm(). 
		getActivity().sendBroadcast(dismissAlarm);
	}
	
	private void snoozeAlarm() {
		releaseAlarmWakeLock();
		stopAlarmSound();
		Intent snoozeAlarm = AlarmStateManager.a(getActivity().getApplicationContext(), "SNOOZE_TAG", myAlarmInstance, Integer.valueOf(4));
		myAlarmInstance = null; // set to null afterwards so that in onPause we don't call snoozeAlarm(). 
		getActivity().sendBroadcast(snoozeAlarm);
	}
	

	/**
	 * Makes stopAlarmSound safe to call more than once; only the first call after a start stops
	 * anything.
	 */
	private boolean myIsAlarmRinging = false;

	/**
	 * When RingtonePickerActivity.YO_WINDOW_STUB_URL equals the instance's i_3 field, any previous
	 * program is stopped and the village program is started with the call state and the instance's
	 * h value. Otherwise the deskclock path is asked to play the instance.
	 */
	private void startAlarmSound(a_2 alarmInstance) {
		d tracker = Host.geti().getTracker();
		tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("alarmClock").b("ring").a());
		
		boolean inTelephoneCall = AlarmService.a() != TelephonyManager.CALL_STATE_IDLE;
		if(RingtonePickerActivity.YO_WINDOW_STUB_URL.equals(alarmInstance.i_3)){
			if(myAlarmProgram != null) myAlarmProgram.stop();
			myAlarmProgram = new VillageAlarmProgram(myApp.getSoundManager());
			myAlarmProgram.inTelephoneCall = inTelephoneCall;
			myAlarmProgram.vibrate = alarmInstance.h;
			myAlarmProgram.start();
		}
		else{
			com.android.deskclock.alarms.a_2.a(getActivity().getApplicationContext(), alarmInstance, inTelephoneCall);
		}
		myIsAlarmRinging = true;
	}

	/**
	 * A non-null myAlarmProgram means the village program is playing; otherwise the deskclock path
	 * is asked to stop.
	 */
	private void stopAlarmSound() {
		if(myIsAlarmRinging == false) return;
		myIsAlarmRinging = false;
		
		if(myAlarmProgram != null){
			myAlarmProgram.stop();
			myAlarmProgram = null;
		}
		else{
			com.android.deskclock.alarms.a_2.a(getActivity().getApplicationContext());
		}
	}

	/**
	 * onBeforeNativeUiOpen runs before the start, so the resulting pause counts as a child
	 * activity.
	 */
	public void openOptionsActivity() {
		d tracker = Host.geti().getTracker();
		tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("app").b("openOptionsActivity").a());
		Intent intent;
		onBeforeNativeUiOpen();
		intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, RC_OPTIONS);
	}
	
	/**
	 * Coordinates start as NaN and are sent only when both came from the location snapshot;
	 * otherwise the radar opens without them.
	 */
	public void openRadarActivity() {
		double lat = Double.NaN;
		double lng = Double.NaN;
		onBeforeNativeUiOpen();
		if (myLastLocationInfo != null) {
			EarthPosition position = myLastLocationInfo.getEarthPosition();
			lat = position.getLatitude();
			lng = position.getLongitude();
		}
		Intent intent = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			intent.putExtra("extra_lat", lat);
			intent.putExtra("extra_long", lng);
		}
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, RC_RADAR);
	}

	
	/**
	 * Opens the sky eraser on its any-photo action; the result returns under RC_SKY_ERASER.
	 */
	public void openSkyEraser() {
      Intent intent;
      intent = new Intent(getActivity(), SkyEraserActivity.class);
      intent.setAction("action_open_any");
      startActivityForResult(intent, RC_SKY_ERASER);
	}
	
	/**
	 * A null server script URL throws at once. The geo info is read under the LocationManager
	 * lock, as everywhere else in this class, and the home and last geo ids are added only when
	 * non-null.
	 */
	public void openLocationOrganizer() {
		if (YoServer.geti().getServerScriptUrl() == null) {
			throw new RuntimeException("openLocationOrganizer(), serverScriptUrl is null");
		}
		Intent intent = new Intent();
		LocationManager lm = Host.geti().getModel().getLocationManager();
		intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("globalLocationContext", createGlobalLocationContext());
		synchronized(lm){
			intent.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
		}
		intent.putExtra("selectOnChoice", true);
		intent.putExtra("selectedId", lm.getSelectedId());
		intent.putStringArrayListExtra("yo.app.ids", lm.getIds());
		String homeId = lm.getHomeId();
		if(homeId != null) intent.putExtra("homeId", homeId);
		intent.putExtra("geoLocationEnabled",lm.isGeoLocationEnabled());
		String lastGeoLocationId = lm.getLastGeoLocationId();
		if(lastGeoLocationId != null){
			intent.putExtra("geoLocationId", lastGeoLocationId);	
		}
		intent.setClass(getActivity(), LocationOrganizerActivity.class);
		onBeforeNativeUiOpen();
		startActivityForResult(intent, RC_LOCATION_ORGANIZER);
	}

	
	/**
	 * Copies the current, forecast and USA forecast provider ids from the weather options.
	 */
	private LocationGlobalContext createGlobalLocationContext() {
		LocationGlobalContext locationGlobalContext = new LocationGlobalContext();
		locationGlobalContext.currentProviderId = OptionsWeather.getCurrentProviderId();
		locationGlobalContext.forecastProviderId = OptionsWeather.getForecastProviderId();
		locationGlobalContext.usaForecastProviderId = OptionsWeather.getUsaForecastProviderId();
		return locationGlobalContext;
	}

	/**
	 * A null intent changes nothing. The geo location switch is set before the ids check, so it
	 * survives a result without ids. Every returned id must exist in LocationInfoCollection or the
	 * method throws. A selection that is neither home nor listed falls back to the first id: with
	 * ids a and b and selection c, a is selected; with no ids, the selection stays and the case is
	 * logged.
	 */
	public void onLocationOrganizerFinish(int resultCode, Intent intent) {
		if (intent == null) {
			return;
		}
		
		
		String selectedId = intent.getStringExtra("selectedId");
		LocationManager lm = Host.geti().getModel().getLocationManager();
		if(selectedId == null) selectedId = lm.getSelectedId();
		String homeId = intent.getStringExtra("homeId");
		boolean isGeoLocationEnabled = intent.getBooleanExtra("geoLocationEnabled", false);
		lm.setGeoLocationEnabled(isGeoLocationEnabled);
		
		ArrayList<String> ids = intent.getStringArrayListExtra("ids");
		if (ids == null) {
			return;
		}

		lm.clear();
		int n = ids.size();
		for (int i = 0; i < n; i++) {
			String id = ids.get(i);
			LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
			if (locationInfo == null) {
				String requestLocationId = id;
				throw new RuntimeException("LocationInfo not found, id=" + requestLocationId);
			}
			lm.add(id);
		}
		if(!Location.ID_HOME.equals(selectedId) && !lm.have(selectedId)){
			if(lm.getIds().size() != 0) lm.setSelectedId(lm.getIds().get(0));
			else rs.lib.D.severe("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
		}
		else lm.setSelectedId(selectedId);
		lm.setHomeId(homeId);
		GeoLocationInfo geo = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
		
		synchronized(lm){
			GeoLocationInfo loc = lm.getGeoLocationInfo();
			loc.read(geo);
		}
		// The manager is applied and Options invalidated before the GL-thread resolve is queued.
		lm.apply();
		
		Options.geti().invalidate();
		updateImmersiveMode();
		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				myApp.atomicResolveSelectedLocationAndLandscape(true);
			}}
		);
	}

	/**
	 * A missing location server URL logs and returns before onBeforeNativeUiOpen, so the child
	 * count is not raised for a search that never starts.
	 */
	public void openLocationSearch(String searchQuery, boolean isInitialHomeSearch) {

		if (isInitialHomeSearch) {
			final d tracker = Host.geti().getTracker();
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("firstLaunch").b("searchLocationTap").a());
		}
		
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("query", searchQuery);
        String serverUrl = YoServer.geti().locationServerUrl;
		if (serverUrl == null) {
			rs.lib.D.severeStackTrace("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", serverUrl);
		intent.putExtra("extraLanguage", RsLocale.getLocaleLang(RsLocale.getLocale()));
		intent.putExtra("initialHomeSearch", isInitialHomeSearch);
		onBeforeNativeUiOpen();
        startActivityForResult(intent, RC_LOCATION_SEARCH);
	}
	
	/**
	 * Only an initial home search changes the model: a found location becomes home and the
	 * selection is set to home. A cancelled search, or any later search, still queues the
	 * GL-thread resolve.
	 */
	public void onLocationSearchFinish(int resultCode, Intent intent) {
		String locationId = null;
		String name = null;
		boolean initialHomeSearch = false;
		if (intent != null) {
			locationId = intent.getStringExtra("extraLocationId");
			name = intent.getStringExtra("extraName");
			initialHomeSearch = intent.getBooleanExtra("initialHomeSearch", false);
		}

		if (initialHomeSearch) {
			final d tracker = Host.geti().getTracker();
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("firstLaunch").b("manualLocationSearchResult").c(locationId != null ? "yes" : "no").a());
			if (locationId != null) {
				LocationManager lm = Host.geti().getModel().getLocationManager();
				lm.setSelectedId(Location.ID_HOME);
				lm.setHomeId(locationId);
				lm.apply();
				Options.geti().invalidate();
			}
		}
		
		updateImmersiveMode();

		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				myApp.atomicResolveSelectedLocationAndLandscape(true);
			}}
		);
	}

	/**
	 * The current landscape is read on the GL thread and the organizer is started back on the UI
	 * thread; editing is enabled only for a yla landscape.
	 */
	public void openLandscapeOrganizer(final String landscapeId) {
		final Intent intent;
		intent = new Intent();
		intent.putStringArrayListExtra("ids", Host.geti().getModel().getFavoriteLandscapes().getIds());
		intent.putExtra("selectedId", landscapeId);
		getCurrentLandscapeInfo(new GetCurrentLandscapeCallback() {
			@Override
			public void onLandscapeAcquired(Landscape landscape) {
				if(isYla(landscape.info)){
					intent.putExtra("extra_edit_enabled", true);
				}
				intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						onBeforeNativeUiOpen();
						startActivityForResult(intent, RC_LANDSCAPE_ORGANIZER);
					}
				});
			}
		});
	}
	
	private void getCurrentLandscapeInfo(GetCurrentLandscapeCallback callback) {
		myApp.glThreadController.queueEvent(new GetCurrentLandscapeTask(callback));
	}

	/**
	 * Reads the stage's landscape on the GL thread and calls the callback on that same thread, so
	 * callbacks must move UI work to the UI thread themselves.
	 */
	public class GetCurrentLandscapeTask implements Runnable {
		private GetCurrentLandscapeCallback myCallback;

		public GetCurrentLandscapeTask(GetCurrentLandscapeCallback callback) {
			myCallback = callback;
		}
		
		@Override
		public void run() {
			Landscape ls = getApp().getView().screen.yostage.getLandscape();
			if (myCallback != null) {
				myCallback.onLandscapeAcquired(ls);
			}
		}
		
	}
	
	public interface GetCurrentLandscapeCallback {
		public void onLandscapeAcquired(Landscape landscape);
	}

	/**
	 * Result code 10 asks to edit the current landscape in the sky eraser; any other code with
	 * data selects the returned id.
	 */
	public void onLandscapeOrganizerFinish(int resultCode, Intent intent) {
		if (intent != null) {
			if (resultCode == 10) {
				onEditCurrentLandscape();
			}
			else {
				selectLandscape(intent.getStringExtra("selectedId"));
			}
		}
	}

	/**
	 * Builds a yowindow: URI from the current landscape's directory URL on the GL thread, then
	 * starts the sky eraser on the UI thread.
	 */
	private void onEditCurrentLandscape() {
		getCurrentLandscapeInfo(new GetCurrentLandscapeCallback() {
			@Override
			public void onLandscapeAcquired(Landscape landscape) {
				String uri = "yowindow://" + landscape.info.getDirUrl();
				final Intent intent = SkyEraserActivity.getOpenLandscapeIntent(getActivity(), uri);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(intent, RC_SKY_ERASER);
					}});
			}
			
		});
	}

	/**
	 * The new landscape fades in only on phones.
	 */
	private void selectLandscape(final String landscapeId) {
		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				boolean fadeIn = DeviceProfile.isPhone;
				myApp.atomicSelectLandscapeToCurrentLocation(landscapeId, fadeIn);
			}});
	}

	/**
	 * Deletable only when it is not the geo location and either not home or also listed: a home
	 * location that is also in the list can go, a home-only one cannot.
	 */
	public void openLocationProperties() {
		LocationManager lm = Host.geti().getModel().getLocationManager();
		Location location = myApp.getModel().getLocation();
		String locationId = location.getResolvedId();
		Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", locationId);
		intent.putExtra("isGeoLocation", location.isGeoLocation());
		synchronized(lm){
			boolean canDelete = !location.isGeoLocation() && (!location.isHome() || lm.have(locationId));
			intent.putExtra("canDelete", canDelete);
			intent.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
		}
		intent.putExtra("globalLocationContext", createGlobalLocationContext());
		onBeforeNativeUiOpen();
		startActivityForResult(intent, RC_LOCATION_PROPERTIES);
	}

	/**
	 * A null intent changes nothing. Otherwise the LocationManager is invalidated and applied and
	 * the selection resolved on the GL thread, whether the location was deleted or edited.
	 */
	private void onLocationPropertiesFinish(Intent intent) {
		if (intent == null) {
			return;
		}
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		String id = intent.getStringExtra("id");
		boolean isDeleted = intent.getBooleanExtra("isDeleted", false);
		
		if (isDeleted) {
			lm.remove(id);
			// As after the organizer, a selection no longer in the list falls back to the first
			// remaining id; home stays a valid selection.
			String selectedId = lm.getSelectedId();
			if (!Location.ID_HOME.equals(selectedId) && !lm.have(selectedId) && lm.getIds().size() != 0) {
				lm.setSelectedId(lm.getIds().get(0));
			}
		} else {
			// For the geo location, the edited geo info is copied into the manager's object under
			// its lock.
			if (intent.getBooleanExtra("isGeoLocation", false) ) {
				GeoLocationInfo geo = (GeoLocationInfo) intent.getSerializableExtra("geoLocationInfo");
				synchronized(lm) {
					GeoLocationInfo loc = lm.getGeoLocationInfo();
					loc.read(geo);
				}
			}
		}

		lm.invalidate();
		lm.apply();
		Options.geti().invalidate();
		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				myApp.atomicResolveSelectedLocationAndLandscape(true);
			}}
		);
	}

	/**
	 * Only an OK result with data selects the edited landscape; returned parameters are saved
	 * first, so the next sky eraser session starts with them.
	 */
	private void onSkyEraserFinish(int resultCode, Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK) {
			if (data.hasExtra("extra_params")) {
				Bundle bundle = data.getBundleExtra("extra_params");
				OptionsSkyEraser options = new OptionsSkyEraser();
				options.saveParams(bundle);
			}
			final String url = data.getDataString();
			rs.lib.D.p("onSkyEraserFinish(), url=" + url);
			myApp.glThreadController.queueEvent(new Runnable(){
				@Override
				public void run() {
					myApp.atomicSelectLandscapeToCurrentLocation(url, true, true);
				}}
			);
		}
	}

	/**
	 * Builds values from saved state and passes each built object to tracker.a: geo location on or
	 * off, home weather providers and station, landscape, sound and enabled alarms.
	 */
	private void analyticsOnCreate() {
		final d tracker = Host.geti().getTracker();
		tracker.a("App");
		tracker.a(new com.google.android.gms.analytics.b_2.a_2().a());
		boolean isGeoLocationEnabled = Host.geti().getModel().getLocationManager().isGeoLocationEnabled();
		String t = isGeoLocationEnabled ? "on" : "off";
		tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("geoLocation").b(t).a());
		String homeId = Host.geti().getModel().getLocationManager().getSafeHomeId();
		LocationInfo homeInfo = LocationInfoCollection.geti().get(homeId);
		if(homeInfo != null){
			String providerId = homeInfo.getCurrentProviderId();
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("weather").b("currentProvider").c(providerId).a());
			providerId = homeInfo.getForecastProviderId();
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("weather").b("forecastProvider").c(providerId).a());
			if (homeInfo.getStationInfo() != null) {
				tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("weather").b("station").a());
			}
			boolean landscapeSelected = OptionsGeneral.wasAnyLandscapeSelected();
			t = landscapeSelected ? "on" : "off";
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("state").b("landscapeSelected").c(t).a());
		}
		
		// A non-empty home landscape that is not in NativeLandscapes.IDS is reported as picture,
		// so all custom ids share one value; a native id is reported as it is.
		String landscapeRef = Host.geti().getModel().getResolvedLandscapeStringForLocationId(Location.ID_HOME);
		if (landscapeRef != null) {
			if (Arrays.asList(NativeLandscapes.IDS).indexOf(landscapeRef) == -1) {
				if (landscapeRef != null && !RsUtil.equal(landscapeRef, "")) {
					landscapeRef = "picture";
				}
			}
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("Landscapes").b(landscapeRef).a());
			
			// The count read here predates this launch's increment, so this extra value first goes
			// out on the 32nd launch, when the stored 31 exceeds 30.
			int appRunCounts = OptionsGeneral.getLaunchCount();
			if(appRunCounts > 30){
				tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("Landscapes 30+ launches").b(landscapeRef).a());
			}
		}
		
		float volume = OptionsSound.getVolume();
		boolean isSoundEnabled = volume > 0;
		t = isSoundEnabled ? "on" : "off";
		tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("Sound").b(t).a());
		
		// Scans every alarm under alarmClock/alarms in the options JSON; a single one with enabled
		// equal to 1 is enough.
		JSONObject json = Options.geti().getJson();
		JSONObject alarmJson = JsonUtil.getJson(json, "alarmClock/alarms");
		boolean hasEnabledAlarms = false;
		if (alarmJson != null && alarmJson.names() != null) {
			JSONArray names = alarmJson.names(); 
			int n = names.length();
			for (int i = 0; i < n; i++) {
				String name = (String)JsonUtil.get(names, i);
				JSONObject alarm = JsonUtil.getJson(alarmJson, name);
				int enabled = JsonUtil.getInt(alarm, "enabled");
				if (enabled == 1) {
					hasEnabledAlarms = true;
				}
			}
		}

		if (hasEnabledAlarms) {
			tracker.a(new com.google.android.gms.analytics.b_2.b_3().a("alarmClock").b("enabled").a());
		}
		
	}

	public void test()
	{
		myApp.glThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
			}});

		
	}

	/**
	 * The subject packs the version with f or u for the free flag, the device, the Android release
	 * and the resolved location id and name. Optional SD, !t, a landscape name unless it is the
	 * village default, and the geo coordinates follow. The body carries time zone diagnostics, the
	 * log when kept, and the options JSON.
	 */
	public void sendReport() {
		String version = "?";
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			rs.lib.D.severe(e);
		}
		String locationId = getApp().getModel().getLocation().getResolvedId(); 
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();
		String text = RsLocale.get("Android detailed report") + " " + version + (Host.geti().getModel().getLicenseManager().isFree() ? "f" : "u") + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + locationName;
		if (isInstalledOnExternalStorage()) {
			text += " SD";
		}
		if (!OptionsNotification.isNotificationsEnabled() || !OptionsNotification.isTemperatureEnabled()) {
			text += " !t";
		}
		String landscapeId = info.getLandscape();
		if (landscapeId != null && !RsUtil.equal(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String landscapeName = landscapeInfo != null ? landscapeInfo.getName() : "landscape-?";
			text += " " + landscapeName;
		}
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		if (lm.isGeoLocationEnabled()) {
			GeoLocationInfo geo = lm.getGeoLocationInfo();
			// Locale.US keeps a dot as the decimal separator whatever the device locale; with four
			// places, 55.75583 prints as 55.7558.
			text += " " + String.format(Locale.US, "%.4f", geo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geo.getLongitude());
		}
		text += " " + YoServer.geti().getServerName();
		
		
		Calendar calendar = java.util.Calendar.getInstance(java.util.Locale.getDefault());
		// Minutes west of UTC, the sign Date.getTimezoneOffset uses: at UTC+1 with DST active,
		// 3600000 + 3600000 ms is 7200000 ms, divided by 60000 gives 120, negated to -120.
		long timeZoneOffset = -(long)((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000f);
		long calendarDstOffset = -(long)(calendar.get(Calendar.DST_OFFSET) / 60000f);
		
		String message = "";
		message += "\nstore=" + Version.STORE;
		message += "\nserverUrl=" + YoServer.geti().getServerUrl();
		message += "\nTimeUtil.timezoneOffset=" + TimeUtil.timezoneOffset;
		message += "\nTimeUtil.parsedTimezoneOffset=" + TimeUtil.parsedTimezoneOffset;
		message += "\nDate.timeZoneOffset=" + new Date().getTimezoneOffset();
		message += "\ncalendarTimezoneOffset=" + timeZoneOffset;
		message += "\ncalendarDstOffset=" + calendarDstOffset;
		message += "\ngmtCorrection=" + TimeUtil.getLocalGmtCorrectionMinutes();
		message += "\nnew Date()=" + new Date();
		message += "\ntoGMTString()=" + new Date().toGMTString();
		message += "\ntoLocalString()=" + new Date().toLocaleString();
		message += "\n\n";
		if (rs.lib.D.LOG_TO_STRING) {
			message += "\nlog...\n" + rs.lib.D.log;
		}
		JSONObject json = Options.geti().getJson();
        message += JsonUtil.formatForHuman(json);
						
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"android@company.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, text);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		try {
		    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(getActivity(), 
		    "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Copies the weather cache file to weatherCache.json at the external storage root and attaches
	 * it as a file URI; a copy failure becomes a RuntimeException.
	 */
	private void sendWeatherCache() {
		Toast.makeText(getActivity(), "YoWindow crashed with Out of memory! Please send the report.", Toast.LENGTH_SHORT).show();
		File src = new File(WeatherManager.geti().getCache().path);
		String s = Environment.getExternalStorageDirectory().getPath();
		s = s + File.separator + "weatherCache.json";
		File dest = new File(s);
		try {
			dest.createNewFile();
			FileUtil.copyFile(src, dest);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Uri attachment = Uri.parse("file://" + s);
		String attachmentName = "weatherCache.json";
		String message = "We have attached internal YoWindow file (" + attachmentName + ") for the investigation of the crash.";
		// 0x100000 is 1048576 bytes, so the figures are in MB: a 268435456-byte maximum heap reads
		// as 256MB.
		message += "\ntotal memory: " + Runtime.getRuntime().maxMemory() / 0x100000L + "MB, memory consumed: " 
		+ Runtime.getRuntime().totalMemory() / 0x100000L + "MB";
		message += "\nYoWindow support team.";
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("message/rfc822");  
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"android@company.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Report: YoWindow Weather Crash");  
		intent.putExtra(Intent.EXTRA_STREAM, attachment);  
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);  
	}

	/**
	 * On success both localized privilege lines are shown, otherwise Unexpected code; dismissing
	 * the dialog reapplies immersive mode.
	 */
	private void displayResult(boolean success) {
		Builder builder = new AlertDialog.Builder(getActivity());
		String message = success ? RsLocale.get("Full Version privilege granted.") + "\n" + RsLocale.get("Advertising removed, no limitations.") : RsLocale.get("Unexpected code");
		builder.setMessage(message);
		builder.setTitle("YoWindow");
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				updateImmersiveMode();
			}
			
		});
		dialog.show();
	}

	public void redeemCode() {
		if (myRedeemController == null) {
			myRedeemController = new RedeemController(this);
		}
		myRedeemController.start();
	}

	/**
	 * From Android M on, a missing GET_ACCOUNTS permission is requested first, and the controller
	 * then starts from onRequestPermissionsResult whatever the answer; otherwise it starts now.
	 */
	@SuppressLint("NewApi") 
	public void restorePrivileges() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, PRC_GET_ACCOUNTS);
		}
		else {
			if (myRestorePrivilegesController == null) {
				myRestorePrivilegesController = new RestorePrivilegesController(this);
			}
			myRestorePrivilegesController.start();
		}
	}

	/**
	 * These controller getters return null after onDestroy has disposed the controllers.
	 */
	public OverflowMenuController getOverflowMenuController(){
		return myOverflowMenuController;
	}

	public ShareController getShareController() {
		return myShareController;
	}

	public FiveStarDialogController getFiveStarDialogController() {
		return myFiveStarDialogController;
	}
	
	/**
	 * Holds one activity result until afterAppStart can replay it.
	 */
	public class ActivityResult {
		private int myRequestCode;
		private int myResultCode;
		private Intent myIntent;

		public ActivityResult(int requestCode, int resultCode, Intent intent) {
			myRequestCode = requestCode;
			myResultCode = resultCode;
			myIntent = intent;
		}
		
		public int getRequestCode() {
			return myRequestCode;
		}
		
		public int getResultCode() {
			return myResultCode;
		}
		
		public Intent getIntent() {
			return myIntent;
		}
	}

	/**
	 * Volume comes from the options and is forced to 0 while paused: an option of 0.7 plays at 0.7
	 * while running and at 0 while paused.
	 */
	public void updateSound() {
		float volume = OptionsSound.getVolume();
		boolean isEnabled = myIsPaused ? false : true;
		float adjVolume = isEnabled ? volume : 0;
		myApp.getSoundManager().setVolume(adjVolume);
	}

	/**
	 * Main thread only, otherwise it throws. The selected id is resolved first, and a location
	 * with no info is logged and skipped. A new action is built only when the resolved id changes,
	 * after any old one is ended; the title is the localized Weather word plus the location name,
	 * and both URIs carry location_id.
	 */
	private void updateAppIndexPage() {
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not a main thread");
		}
		LocationManager lm = Host.geti().getModel().getLocationManager();
		String locationId = lm.getSelectedId();
		locationId = lm.resolveId(locationId);
		if (locationId == null) return;
		
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			rs.lib.D.severe("info missing for locationId=" + locationId + ", skipped");
			return;
		}
		
		if (!RsUtil.equal(myAppIndexPageLocationId, locationId)) {
			if (myAppIndexAction != null) {
				com.google.android.gms.a.c_2.c.b(myGoogleApiClient, myAppIndexAction);
				myAppIndexAction = null;
			}
			myAppIndexPageLocationId = locationId;
			String weatherPage = RsLocale.get("Weather");
			String pageTitle = weatherPage + " " + info.getName();
			Uri appUri = Uri.parse("android-app://" + myApp.getContext().getPackageName() + "/http/app.example/weather?location_id=" + locationId);
			myAppIndexAction = com.google.android.gms.a.a_2.a("http://schema.org/ViewAction", pageTitle, Uri.parse("http://app.example/weather.php?location_id=" + locationId), appUri);
			com.google.android.gms.a.c_2.c.a(myGoogleApiClient, myAppIndexAction);
		}
	}

	/**
	 * Clears both the action and the page id, so the next updateAppIndexPage builds a fresh action
	 * even for the same location; a call with no action only logs a stack trace.
	 */
	private void endCurrentAppIndexAction() {
		if (myAppIndexAction == null) {
			rs.lib.D.severeStackTrace("myAppIndexAction is null");
			return;
		}
		com.google.android.gms.a.c_2.c.b(myGoogleApiClient, myAppIndexAction);
		myAppIndexAction = null;
		myAppIndexPageLocationId = null;
	}
	
	/**
	 * Tries the REFERRER extra as a Uri first, then parses REFERRER_NAME; the result is null when
	 * neither is present.
	 */
	private Uri getReferrerCompatible(Intent intent) {
	    Uri referrer = intent.getParcelableExtra("android.intent.extra.REFERRER");
	    if (referrer == null) {
	        String stringUri = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
	        if (stringUri != null) {
	            try {
	                referrer = Uri.parse(stringUri);
	            } catch (ParseException e) {
	                referrer = null;
	            }
	        }
	    }
	    return referrer;
	} 
	
	/**
	 * While paused, the share is parked for onResume; otherwise storage permission is requested
	 * first.
	 */
	public void shareWithPermission() {
		if (myIsPaused) {
			myIsSharePending = true;
		} else {
			requestShare();
		}
	}

	private void requestShare() {
		requestExternalStoragePermission(new PermissionCallback() {
			@Override
			public void onResult(boolean isGranted) {
				if (!isGranted) {
					displayStoragePermissionDeniedWarningForSharing();
				} else {
					getShareController().share();
				}
			}
		});
	}
	
	// In API 23+ this method checks the permission, and if not granted asks the permission.
	// If no need to ask the permission it just calls the callback.
	@TargetApi(Build.VERSION_CODES.M)
	public void requestExternalStoragePermission(PermissionCallback callback) {
		// There is one storage callback slot, so a second request before the first answer replaces
		// the waiting callback.
		if (Build.VERSION.SDK_INT < 23) {
			callback.onResult(true);
			return;
		}
		int result = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		myStoragePermissionCallback = callback;
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PRC_ATOMIC_EXTERNAL_STORAGE_PERMISSION);
	}

	/**
	 * Called with the live answer or from the replay in afterAppStart; the callback is cleared
	 * after it runs.
	 */
	private void onAtomicStoragePermission(boolean isGranted) {
		myStoragePermissionCallback.onResult(isGranted);
		myStoragePermissionCallback = null;
	}
	
	
	/**
	 * Retry goes back through shareWithPermission, so the user can keep retrying until the
	 * permission is granted or they cancel.
	 */
	public void displayStoragePermissionDeniedWarningForSharing() { 
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = RsLocale.get(RsLocale.get("Share"));
        builder.setMessage(RsLocale.get("YoWindow requires a permission to store an image file before sharing it."))
			.setCancelable(true)
			.setTitle(title)
	        .setNegativeButton(RsLocale.get("Cancel"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            }
	        }) 
			.setPositiveButton(RsLocale.get("Retry"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
				    shareWithPermission();
				}
			});
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * When nothing handles the product rate URL, the store's web page for the yo.app package is
	 * opened instead.
	 */
	public void openStoreRatePage() {
		String url = HostModel.getProductRatePageUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			String packageName = "yo.app";
			storeIntent.setData(Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName));
			startActivity(storeIntent);
		}
	}

	/**
	 * Builds the same device and location summary as sendReport, plus the current provider and
	 * station id; the body adds a language note for locales other than en and ru.
	 */
	public void sendSupportEmail() {
		String version = "?";
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			rs.lib.D.severe(e);
		}
		String locationId = getApp().getModel().getLocation().getResolvedId(); 
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();
		String subject = RsLocale.get("YoWindow Report") + " " + version + (Host.geti().getModel().getLicenseManager().isFree() ? "f" : "u") + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + locationName;
		String current = info.getCurrentProviderId();
		if (current != null)
			subject += " current=" + current;
		if (info.getStationInfo() != null) {
			subject += " station=" + info.getStationInfo().getId();
		}
		subject += " " + YoServer.geti().getServerName();
		if (isInstalledOnExternalStorage()) {
			subject += " SD";
		}
		if (!OptionsNotification.isNotificationsEnabled() || !OptionsNotification.isTemperatureEnabled()) {
			subject += " !t";
		}
		String landscapeId = info.getLandscape();
		if (landscapeId != null && !RsUtil.equal(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String landscapeName = landscapeInfo != null ? landscapeInfo.getName() : "landscape-?";
			subject += " " + landscapeName;
		}
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		if (lm.isGeoLocationEnabled()) {
			GeoLocationInfo geo = lm.getGeoLocationInfo();
			subject += " " + String.format(Locale.US, "%.4f", geo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geo.getLongitude());
		}
		
		String message = RsLocale.get("YoWindow Weather") + "\n";
		message += RsLocale.get("What exactly went wrong?") + " " + RsLocale.get("We need a maximum of details.") + "\n";
		String language = RsLocale.getLocaleLang(RsLocale.getLocale());
		if (!RsUtil.equal(language, "en") && !RsUtil.equal(language, "ru")) {
			message += "We speak English and Russian.\n";
		}
		message += "\n";
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		try {
		    startActivity(Intent.createChooser(emailIntent, RsLocale.get("Send mail") + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(getActivity(), 
		    "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Collects every picture. landscape id referenced by the geo info, by the geo location's info
	 * and by each listed location. It then deletes each cached picture file whose
	 * picture.-prefixed name is not in that set: with files a.jpg and b.jpg and only picture.a.jpg
	 * referenced, b.jpg is deleted. A missing directory makes listFiles return null, and nothing
	 * is deleted.
	 */
	private void purgePictureLandscapes() {
		LocationManager lm = Host.geti().getModel().getLocationManager();
		HashSet<String> seenLandscapeSet = new HashSet<String>();
		GeoLocationInfo geo;
		synchronized (lm) {
		 geo = lm.getGeoLocationInfo();
		}
		String landscapeId = geo.getLandscape();
		if (landscapeId != null && landscapeId.indexOf("picture.") == 0) {
			seenLandscapeSet.add(landscapeId);
		}
		
		String locationId = geo.getLocationId();
		if (locationId != null) {
			LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
			if (locationInfo != null) {
				landscapeId = locationInfo.getLandscape();
			}
			if (landscapeId != null  && landscapeId.indexOf("picture.") == 0) {
				seenLandscapeSet.add(landscapeId);
			}
		}
		
		ArrayList<String> ids = lm.getIds();
		int n = ids.size();
		for (int i = 0; i < n; i++) {
			locationId = ids.get(i);
			landscapeId = LocationInfoCollection.geti().get(locationId).getLandscape();
			if (landscapeId != null && landscapeId.indexOf("picture.") == 0) {
				seenLandscapeSet.add(landscapeId);
			}
		}

		String picturePath = Environment.getExternalStorageDirectory() + "/" + YoLibrary.landscapePictureCacheExternalStoragePath;
		File[] files = new File(picturePath).listFiles();
		if (files != null) {
			n = files.length;
			for (int i = 0; i < n; i++) {
				File file = files[i];
				String filename = file.getName();
				landscapeId = "picture." + filename;
				boolean isSeen = seenLandscapeSet.contains(landscapeId);
				rs.lib.D.p("picture file: " + filename + ", seen=" + isSeen);
				if (!isSeen) {
					HostModel.deletePictureLandscape(landscapeId);
				}
			}
		}
		
	}

	/**
	 * Main thread only, otherwise it throws, so callers on other threads must move to the main
	 * thread first. Video capture adds the fullscreen flag on top of the chosen mode.
	 */
	public void updateImmersiveMode() {
		if(Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread())
			throw new RuntimeException("Not main thread");
		boolean immersiveUi = OptionsGeneral.isImmersiveModeEnabled() || rs.lib.D.SCREEN_SHOOTING;
		setImmersiveMode(immersiveUi);
		if (rs.lib.D.VIDEO_CAPTURE) {
			myMainContentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * API 19 and up uses view system UI flags. Older versions only toggle the window's fullscreen
	 * flag, clearing FLAG_FORCE_NOT_FULLSCREEN through the mask as in afterLaunchWaitScreenShown.
	 */
	private void setImmersiveMode(boolean immersiveUi) {
		if(Build.VERSION.SDK_INT >= 19) {
			setImmersiveUiVisibilityKitKat(immersiveUi);
		}
		else {
			if (immersiveUi) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}
	
	/**
	 * Builds the flags from zero each time, so turning both options off restores the bars. A
	 * hidden status bar adds the two fullscreen bits; immersive mode adds those plus the immersive
	 * bit and both navigation-hiding bits.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setImmersiveUiVisibilityKitKat(boolean immersiveUi) {
		int value = 0;
		if(!OptionsGeneral.isStatusBarVisible()){
			value |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
					android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		
		if(immersiveUi){
			value |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
							android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							android.view.View.SYSTEM_UI_FLAG_IMMERSIVE | // sticky immersive flag which appears on gesture 
							android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation
		}
		
		myMainContentLayout.setSystemUiVisibility(value);
	}


	/**
	 * Each tutorial starts on the GL thread and does nothing once destroy has been requested.
	 */
	public void startInspectorTutorial() {
		getApp().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDestroyRequested()) return;
				getApp().getController().requestTutorialInspectorController().start();
			}});
	}

	public void startHudSwipeTutorial() {
		getApp().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDestroyRequested()) return;
				getApp().getController().requestTutorialHudSwipeController().start();
					}});
	}
	
	/**
	 * Throws at once if the tutorial atlas task is missing; the finish listener is added on every
	 * start.
	 */
	public void startTimeSwipeTutorial() {
		if (myApp.tutorialAtlasTask == null) throw new RuntimeException("myApp.tutorialAtlasTask is null");
		getApp().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDestroyRequested()) return;
				TutorialTimeSwipeController tutorialTimeSwipeControler = getApp().getController().requestTutorialTimeSwipeController();
				tutorialTimeSwipeControler.onFinish.add(onTimeSwipeTutorialFinish);
				tutorialTimeSwipeControler.start();
			}});
	}

	/**
	 * Tests FLAG_EXTERNAL_STORAGE in the application flags; a failed package lookup is logged and
	 * gives false.
	 */
	public boolean isInstalledOnExternalStorage() {
		boolean isInstalledOnExternalStorage = false;
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			isInstalledOnExternalStorage = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (NameNotFoundException e) {
			rs.lib.D.severe(e);
		}
		return isInstalledOnExternalStorage;
	}

	
}

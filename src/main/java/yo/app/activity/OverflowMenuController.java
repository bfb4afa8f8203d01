/*
 * Builds and shows the overflow menu as a PopupWindow pinned to the top corner of the main
 * content, then routes taps on its rows to the fragment, the app or local dialogs. open() first
 * rebuilds myItems from build flags, options, location and wallpaper state. MyListAdapter draws
 * that list, and onListItemClick reads the same list by position, so both must see one list while
 * the menu is open. myPopupWindow also serves as the open flag and is cleared by dismissPopup,
 * which runs after a handled tap, on popup dismissal and on an orientation change.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.display.DisplayTrace;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.RsUiUtil;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.R;
import yo.app.debug.DummyAdapter;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Version;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.ui.FiveStarDialogController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

/**
 * The debug entry leads to a reusable debug dialog and a server-URL editor.
 */
@SuppressLint("RtlHardcoded")
public class OverflowMenuController {
	/**
	 * Row ids stored in Item.id and returned by getItemId; onListItemClick matches on them, so
	 * each must be unique.
	 */
	public static final int ID_SETTINGS = 1;
	public static final int ID_SHARE = 2;
	public static final int ID_ADD_LOCATION = 3;
	public static final int ID_UPDATE_WEATHER = 4;
	public static final int ID_WALLPAPER_PICKER = 5;
	public static final int ID_LOCATION_PROPERTIES = 7;
	public static final int ID_RATE = 10;
	public static final int ID_REPORT_ISSUE = 11;
	private static final int ID_RADAR = 12;
	private static final int ID_STORE_SHOTS = 14;
	private static final int ID_VIDEO_CAPTURE = 15;
	public static final int ID_TEST = 101;
	public static final int ID_DEBUG = 102;

	private final MobileFragment myFragment;
	private PopupWindow myPopupWindow;
	private ListView myList;
	/**
	 * Values for Item.type; getViewTypeCount returns 2, so every type must stay in the range 0..1
	 * unless that count is raised.
	 */
	public static final int TYPE_LABEL = 0;
	public static final int TYPE_SEPARATOR = 1;

	/**
	 * Registers onConfigurationChanged on the activity; each construction needs a matching
	 * dispose(), otherwise the activity's event keeps holding this controller.
	 */
	public OverflowMenuController(MobileFragment fragment) {
		myFragment = fragment;
		myFragment.getMainActivity().onConfigurationChanged.add(onConfigurationChanged);
	}

	public void dispose() {
		myFragment.getMainActivity().onConfigurationChanged.remove(onConfigurationChanged);
	}

	/**
	 * Must run on the main thread, otherwise it throws RuntimeException; a call while a popup is
	 * already showing only logs and returns.
	 */
	public void open() {
		// Rebuilt on every call, before the already-open check, so the rows reflect the current
		// options, location and wallpaper state.
		updateItems();
		if (myPopupWindow != null) {
			D.severeStackTrace("Popup menu is already open");
			return;
		}
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		LayoutInflater layoutInflater = (LayoutInflater) myFragment.getActivity()
				.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.overflow_menu_layout, null);
		
		myList = (ListView)popupView.findViewById(R.id.overflow_menu_list);
		MyListAdapter adapter = new MyListAdapter();
		myList.setAdapter(adapter);
		myList.setOnItemClickListener(onListItemClick);
		
		// The list is sized to its widest row plus 5%: a widest row of 200 px gives a list 210 px
		// wide.
		int width = getWidestView(myFragment.getActivity(), adapter);
		myList.getLayoutParams().width = (int)(width * 1.05f);

		myPopupWindow = new PopupWindow(myFragment.getActivity());
		myPopupWindow.setContentView(popupView);
		myPopupWindow.setWidth(500);
		myPopupWindow.setHeight(500);
		myPopupWindow.setFocusable(true);
		Drawable backgroundDrawable = myFragment.getActivity().getResources().getDrawable(R.drawable.overflow_rect);
		myPopupWindow.setBackgroundDrawable(backgroundDrawable);

		myPopupWindow.setOutsideTouchable(true);
		RsUiUtil.setElevation(myPopupWindow, 8);
		// Non-zero layout modes make the window wrap its content, so it follows the list width set
		// above rather than the fixed 500 values.
		myPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// System dismissal, such as an outside touch, also goes through dismissPopup, so the field
		// is cleared and open() can run again.
		myPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				dismissPopup();
			}
		});

		View parent = myFragment.getActivity().findViewById(R.id.main_content);

		float dpiScale = myFragment.getApp().getView().getStage().getUiManager().dpiScale;
		// An offset of 8 dp from the top and the end edge: with dpiScale 2 the popup sits 16 px
		// in.
		int x = (int)(8 * dpiScale);
		int y = (int)(8 * dpiScale);


		myPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		int gravity = Gravity.TOP;
		// Anchors to the top right, or to the top left when the locale is right-to-left.
		gravity |= RsLocale.rtl ? Gravity.LEFT : Gravity.RIGHT;
		try {
			myPopupWindow.showAtLocation(parent, gravity, x, y);
		}
		catch (Exception e) {
			D.severe(e);
			// If showing fails, the field is reset so the menu is not treated as open.
			myPopupWindow = null;
		}
	}
	
	/**
	 * Reads the tapped row from myItems at the same position the adapter used. Every tap first
	 * sends an "App" screen view, even a tap on a separator.
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			App app = myFragment.getApp();
			Tracker t = Host.geti().getTracker();
			t.setScreenName("App");
			t.send(new HitBuilders.ScreenViewBuilder().build());

			Item item = myItems.get(position);

			// Separator rows do nothing and leave the popup open.
			if (item.type == TYPE_SEPARATOR) return;

			int itemId = item.id;
			if (itemId == ID_RADAR) {
				myFragment.openRadarActivity();
			}
			if (itemId == ID_STORE_SHOTS) {
				myFragment.getApp().requestScreenshotController().openMenu();
			}
			if (itemId == ID_VIDEO_CAPTURE) {
				// Recording is started on the GL thread, queued from this UI-thread handler.
				myFragment.getApp().glThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						myFragment.getApp().requestVideoCaptureController().startAllTracksRecording();
					}
				});
			}
			if (itemId == ID_SETTINGS) {
				myFragment.openOptionsActivity();
			}
			if (itemId == ID_SHARE) {
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("share").build());
				myFragment.shareWithPermission();
			}
			else if (itemId == ID_ADD_LOCATION) {
				myFragment.openLocationOrganizer();
			}
			else if (itemId == ID_UPDATE_WEATHER) {
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("updateWeather").setLabel("overflow").build());
				app.updateWeather();
			} else if (itemId == ID_LOCATION_PROPERTIES) {
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("overflow").build());
				myFragment.openLocationProperties();
			} else if (itemId == ID_WALLPAPER_PICKER) {
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("openWallpaper").build());
				openWallpaperPickerJellyBean();
			} else if (itemId == ID_RATE) {
				// Records the click time, then opens either the store page or the five-star
				// dialog, depending on FiveStarDialogController.STAR_TRICK.
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("rateOverflow").build());
				OptionsGeneral.setRateClickedGmt();
				if (!FiveStarDialogController.STAR_TRICK) {
					myFragment.openStoreRatePage();
					return;
				}
				else {
					myFragment.getFiveStarDialogController().show(true);
				}
			}
			else if (itemId == ID_REPORT_ISSUE) {
				t.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("reportIssue").build());
				myFragment.sendSupportEmail();
			}
			if (itemId == ID_TEST) {
				myFragment.test();
			}
			if (itemId == ID_DEBUG) {
				openDebugMenu();
			}

			// Closes the menu after a handled item; clearing myPopupWindow lets the next open()
			// proceed.
			dismissPopup();
		}

	};
	
	/**
	 * Rows in display order, rebuilt by updateItems; the adapter and the click handler both index
	 * it by position.
	 */
	private ArrayList<Item> myItems;

	/**
	 * Appends rows in a fixed order. Test, debug and capture entries come first, only for beta or
	 * debug builds or debug mode. Then come update weather, location properties and settings, then
	 * radar, share, wallpaper and rate when they qualify, and report issue last. Every row is a
	 * label.
	 */
	private void updateItems() {
		myItems = new ArrayList<Item>();
		if (D.beta) {
			myItems.add(new Item(ID_TEST, -1, "Test"));
		}
		if (OptionsDebug.isDebugMode()) {
			myItems.add(new Item(ID_DEBUG, -1, "Debug"));
		}
		if (D.debug) {
			if (D.SCREEN_SHOOTING) {
				myItems.add(new Item(ID_STORE_SHOTS, -1, RsLocale.get("Store shots")));
			}
			if (D.VIDEO_CAPTURE) {
				myItems.add(new Item(ID_VIDEO_CAPTURE, -1, RsLocale.get("Video capture")));
			}
		}

		myItems.add(new Item(ID_UPDATE_WEATHER, R.drawable.ic_refresh_grey600_24dp, RsLocale.get("Update Weather")));
		myItems.add(new Item(ID_LOCATION_PROPERTIES, R.drawable.ic_crosshairs_grey600_24dp, RsLocale.get("Location Properties")));

		String optionsTitle = RsLocale.get("Options");
		// If the lookup yields exactly "Options", the row is titled "Settings" instead.
		if (optionsTitle.equals("Options")) optionsTitle = "Settings";
		myItems.add(new Item(ID_SETTINGS, R.drawable.ic_settings_grey600_24dp, optionsTitle));
		// Radar is offered when the last shown location or the home location has that country id.
		// With no last location info it stays hidden, even if home qualifies.
		LocationInfo info = myFragment.getLastLocationInfo();
		boolean showRadar;
		if (info != null) {
			// "6252001" is the GeoNames id of the United States
			showRadar = RsUtil.equal(info.getCountryId(), "6252001");
			String homeLocationId = Host.geti().getModel().getLocationManager().getHomeId();
			LocationInfo homeLocationInfo = LocationInfoCollection.geti().get(homeLocationId);
			if (homeLocationInfo != null && RsUtil.equal(homeLocationInfo.getCountryId(), "6252001")) {
				showRadar = true;
			}
		}
		else {
			showRadar = false;
		}

		D.p("showRadar=" + showRadar);
		if (showRadar) {
			myItems.add(new Item(ID_RADAR, R.drawable.ic_radar_grey600_24dp, RsLocale.get("Radar")));
		}
		myItems.add(new Item(ID_SHARE, R.drawable.ic_share_grey600_24dp, RsLocale.get("Share")));

        // live wallpaper
        if (Build.VERSION.SDK_INT >= 16 && Version.STORE != HostModel.Store.AMAZON) {
            // we need to show this option only if user doesn't have us set as wallpaper
			// and never in case JellyBean is not available
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(myFragment.getActivity());
			// "Set As Wallpaper" appears only on API 16+ and for builds whose store is not the
			// excluded one. This app's wallpaper service must not be the current live wallpaper,
			// and some activity must be able to handle the live-wallpaper change intent.
			if (wallpaperManager != null) {
				WallpaperInfo info2 = wallpaperManager.getWallpaperInfo();
				boolean isWeatherWallpaperSet = false;
				if (info2 != null) {
					isWeatherWallpaperSet = "yo.wallpaper.Wallpaper".equals(info2.getServiceName());
				}
				ComponentName cn = new ComponentName(myFragment.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
				boolean canUseLiveWallpapers = RsAndroidUtil.isCallable(myFragment.getActivity(), intent);

				if (!isWeatherWallpaperSet && canUseLiveWallpapers) {
					myItems.add(new Item(ID_WALLPAPER_PICKER, R.drawable.ic_now_wallpaper_grey600_24dp, RsLocale.get("Set As Wallpaper")));
				}
			}
		}
		// The rate row needs store linking allowed, isRateClickedExpired() false and at least 30
		// launches; with 29 launches it is left out.
		if (!HostModel.AVOID_STORE_LINKING && !OptionsGeneral.isRateClickedExpired() && OptionsGeneral.getLaunchCount() >= 30) {
			String title = RsLocale.get("Rate YoWindow");
			myItems.add(new Item(ID_RATE, R.drawable.ic_favorite_outline_grey600_24dp,  title));
        }
		myItems.add(new Item(ID_REPORT_ISSUE, R.drawable.ic_send_grey600_24dp, RsLocale.get("Report issue")));
	}

	/**
	 * Dismisses an open popup only when the orientation differs from the last value seen; other
	 * configuration changes leave it showing.
	 */
	private EventListener onConfigurationChanged = new EventListener() {
		public void onEvent(Event e) {
			ConfigurationChangeEvent e2 = (ConfigurationChangeEvent)e;
			boolean oriChanged = myLastOrientation != e2.newConfig.orientation;
			if (oriChanged) {
				myLastOrientation = e2.newConfig.orientation;
				if (myPopupWindow != null) {
					dismissPopup();
				}
			}
		}
	};

	/**
	 * Starts at 0, the undefined orientation, so the first event with a defined orientation counts
	 * as a change and records it.
	 */
	private int myLastOrientation = 0;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void openWallpaperPickerJellyBean() {
		ComponentName cn = new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
		myFragment.startActivityForResult(intent, 7);			
	}

	/**
	 * Opens url in a viewing app; when no activity can handle it, a short "Error" toast is shown
	 * instead of an exception propagating.
	 */
	private void visitUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			myFragment.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) {
			Toast.makeText(getActivity(), RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Does nothing when no popup is open; otherwise it dismisses the popup and clears the
	 * reference that open() checks.
	 */
	private void dismissPopup() {
		if (myPopupWindow != null) {
			myPopupWindow.dismiss();
			myPopupWindow = null;
		}
	}
	
	/**
	 * Measures each adapter row unconstrained and returns the largest width in px, or 0 for an
	 * empty adapter. The previous view is passed back as convertView so the adapter may reuse it,
	 * and a throwaway FrameLayout serves as the parent for inflation.
	 */
	public static int getWidestView(Context context, Adapter adapter) {
	    int maxWidth = 0;
	    View view = null;
	    int actualWidth = 0;

	    FrameLayout parent = new FrameLayout(context);

	    final int count = adapter.getCount();
	    for (int i = 0; i < count; i++) {
	            view = adapter.getView(i, view, parent);
	            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	            actualWidth = view.getMeasuredWidth();
	            if (actualWidth > maxWidth) {
	                    maxWidth = actualWidth;
	            }
	    }

	    return maxWidth;
	}
	
	/**
	 * One menu row; type defaults to TYPE_LABEL, and iconId -1 means no icon.
	 */
	private static class Item {
		public int type = TYPE_LABEL;
		public int iconId = -1;
		public int id;
		public String title;

		public Item(int id, int iconId, String title) {
			super();
			this.id = id;
			this.iconId = iconId;
			this.title = title;
		}		
	}	
	
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		
		public MyListAdapter() {
			myInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return myItems.size();
		}

		@Override
		public Object getItem(int position) {
			return myItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return myItems.get(position).id;
		}
		
		@Override
		public int getItemViewType(int position) {
			return myItems.get(position).type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * Inflates the layout for the row's type only when no view is given for reuse, then fills
		 * in the title and icon of label rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			Item item = myItems.get(position);

			if (convertView == null) {
				if (item.type == TYPE_LABEL) {
					view = myInflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				}
				else if (item.type == TYPE_SEPARATOR) {
					view = myInflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
				}
			}
			
			if (item.type == TYPE_LABEL) {
				TextView title = (TextView)view.findViewById(R.id.title);
				ImageView icon = (ImageView)view.findViewById(R.id.icon);
				title.setText(item.title);
				// Clearing the icon for -1 keeps a reused row from still showing the previous
				// row's icon.
				if (item.iconId != -1) {
					icon.setImageDrawable(getActivity().getResources().getDrawable(item.iconId));
				}
				else {
					icon.setImageDrawable(null);
				}
			}
			
			return view;
		}		
	}
	
	/**
	 * Built on first use and shown again on later openings.
	 */
	private Dialog myDebugMenu;
	
	private void openDebugMenu() {
		if (myDebugMenu == null) {
			final Context context = getActivity();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View list_layout = li.inflate(R.layout.debug_list_layout, null);
			
			ArrayList<DummyAdapter.Item> items = new ArrayList<DummyAdapter.Item>(
					Arrays.asList(new DummyAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
							new DummyAdapter.Item("Dump memory", "dumpMemory"),
							new DummyAdapter.Item("Dump Options", "dumpOptions")));

			// Beta builds put the server editor first in the list.
			if (D.beta) {
				items.add(0, new DummyAdapter.Item("Server", "server"));
			}

			final ListView list = (ListView)list_layout.findViewById(R.id.debug_list);
			list.setAdapter(new DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, items.toArray(new DummyAdapter.Item[0])));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DummyAdapter.Item item = (DummyAdapter.Item)list.getAdapter().getItem(position);
					String itemId = item.id;
					// The server entry closes the debug menu; the dump entries leave it open.
					if (itemId.equals("server")) {
						editServer();
						myDebugMenu.cancel();
					}
					if (itemId.equals("dumpSpriteTree")) {
						dumpSpriteTree();
					}
					else if (itemId.equals("dumpMemory")) {
						dumpMemory();
					}
					else if (itemId.equals("dumpOptions")) {
						dumpOptions();
					}
				}

				private void dumpSpriteTree() {
					// The sprite tree and the options are read on the GL thread, and the results
					// go to the log.
					myFragment.getApp().glThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							D.p(DisplayTrace.format(myFragment.getApp().getView().getStage()));
						}
					});
				}

				private void dumpMemory() {
					// Asks for a collection, then logs the max heap, the current heap and their
					// difference in MB, dividing bytes by 1048576.
					System.gc();
					D.p("Available: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB\n\t"
							+ "Consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB\n\t"
							+ "Free: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L + "MB");
				}

				private void dumpOptions() {
					myFragment.getApp().glThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							D.p(Options.geti().toString());
						}
					});
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(list_layout);
			myDebugMenu = builder.create();
		}
		myDebugMenu.show();
	}
	
	/**
	 * Prefills the saved debug override, or the server's current URL when none is saved. The
	 * cursor goes just before the host suffix when it is present, otherwise at the end, for
	 * example at 30 for a 30-character URL without it.
	 */
	private void editServer() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Server URL");

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		String url = OptionsDebug.getServerUrl();
		if (url == null) {
			url = YoServer.geti().getServerUrl();
		}
		input.setText(url);
		int selEnd = url.length();
		int i = url.indexOf(".weatherhost.example");
		if (i != -1) selEnd = i;
		input.setSelection(selEnd);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				onServerUrlInput(value);
			}
		});

		alert.setNegativeButton(RsLocale.get("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = alert.create();
		// Requests the soft keyboard to be shown with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Empty input clears the saved override by storing null, and the server reverts to the
	 * built-in default URL. Any other text is both saved and applied.
	 */
	private void onServerUrlInput(String value) {
		if ("".equals(value)) value = null;

		OptionsDebug.setServerUrl(value);
		if (value == null) value = "http://android1.weatherhost.example";
		YoServer.geti().setServerUrl(value);
	}

	/**
	 * The fragment's MainActivity, used as the Context for inflation, dialogs and resources.
	 */
	private MainActivity getActivity() {
		return myFragment.getMainActivity();
	}
}

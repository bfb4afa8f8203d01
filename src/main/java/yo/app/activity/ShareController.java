/*
 * Shares a screenshot of the rendered scene together with a text line about the current weather.
 * share() runs on the main thread: it blocks overlapping shares, opens a cancelable progress
 * dialog and queues glShare() on the GL thread. glShare() renders a frame, reads it into a bitmap
 * and builds the subject and texts, then queues the file write and the share chooser back onto the
 * main thread. myIsSharingCancelled is set by cancelling the dialog and is checked between these
 * steps, and every path ends in onShareFinish(), which dismisses the dialog and allows the next
 * share.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.pixi.Stage;
import rs.lib.time.DateRange;
import rs.lib.time.Moment;
import rs.lib.unit.UnitManager;

import yo.app.view.AppView;
import yo.host.model.HostModel;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;

public class ShareController {
	public static final int ID_ALL = 0;
	public static final int ID_FACEBOOK = 1;
	public static final int ID_TWITTER = 2;
	private MobileFragment myFragment;
	/**
	 * True from share() until onShareFinish(); while it is set, further share() calls are dropped.
	 */
	private boolean myIsSharing;
	/**
	 * Written on the main thread by the dialog and read on both the GL and main threads.
	 */
	private boolean myIsSharingCancelled;
	private String mySelectedText;
	private String myText;
	private AlertDialog myProgressDialog;

	/**
	 * Filled in by glFormatInfoText() as a side effect and read later by openSharingIntent().
	 */
	private String mySubject;

	public ShareController(MobileFragment controller) {
		myFragment = controller;
	}

	public void dispose() {
	}

	public void share() {
		// The dialog and the sharing flags are touched only from the main thread, so any other
		// caller fails fast.
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (myIsSharing) {
			D.severeStackTrace("Share requested while sharing, skipped");
			return;
		}
		myIsSharing = true;
		// Clears a cancel left over from the previous share before the new one starts.
		myIsSharingCancelled = false;
		openProgressAlert();
		// Reading pixels from OpenGL only works on the GL thread, so capture and text building
		// happen there.
		myFragment.getApp().glThreadController.queueEvent(new Runnable () {
	         public void run() {
	        	 glShare();
	         }
	      });
	}

	private void openProgressAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(RsLocale.get("Please wait..."))
				.setCancelable(true)
				.setTitle("YoWindow");
		// Cancelling only raises the flag; the queued work keeps running until its next check and
		// then ends through onShareFinish().
		builder.setOnCancelListener(onProgressCancel);
		
		myProgressDialog = builder.create();
		myProgressDialog.show();
	}

	private void onShareFinish(boolean isCancelled) {
		// The cancelled state is not used here; finishing dismisses the dialog and allows the
		// next share.
		myProgressDialog.dismiss();
		// Clearing this lets share() run again.
		myIsSharing = false;
	}
	
	private DialogInterface.OnCancelListener onProgressCancel = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			myIsSharingCancelled = true;
		}
	};
	

	private void glShare() {
		
		// Returns null if the share was cancelled during capture.
		final Bitmap bmp = paintStageToBitmap();
		mySelectedText = glFormatInfoText();
		
		// For an info text T this gives "T, #<localized YoWindow Weather> <short store URL>";
		// mySelectedText keeps T alone.
		myText = mySelectedText + ", #" + RsLocale.get("YoWindow Weather") + " " + HostModel.getShortStoreFreeUrl();
		
		// File output and starting the chooser activity are done back on the main thread.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				// The flag is cleared only in share(), which cannot run while myIsSharing is set,
				// so a null bitmap from paintStageToBitmap always ends here.
				if (myIsSharingCancelled) {
					onShareFinish(myIsSharingCancelled);
					return;
				}
		        // generate a file name
		        String path = Environment.getExternalStorageDirectory().getPath();
		        String root = path + "/" + YoLibrary.yowindowExternalStoragePath;
		        File dir = new File(root);
		        dir.mkdirs();
		        // The name is fixed, so each share overwrites the previous screenshot file.
		        String fname = root + "/yowindow_screenshot.";
		        String fname0 = fname;
		        try {
					fname = fname0 + "jpg";
					// A failed save is logged and the share ends without opening the chooser.
					exportBitmap(bmp, Bitmap.CompressFormat.JPEG, 100, fname);
				} catch (Exception e) {
					D.severe("file save error...\n" + e);
					bmp.recycle();
					onShareFinish(myIsSharingCancelled);
					return;
				}

		        // The pixels are compressed into the file by now, so the bitmap memory
		        // is released.
		        bmp.recycle();

		        // The Uri is built straight from the absolute path of the saved file.
		        Uri uri = Uri.parse("file://" + fname);
		        openSharingIntent(uri);
		        // The dialog is closed only after the chooser has been asked to start.
		        onShareFinish(myIsSharingCancelled);
			}
		});
	}
	
	private void openSharingIntent(Uri uri) {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("image/jpeg");
      sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);

      sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
      
      sharingIntent.putExtra(Intent.EXTRA_TEXT, myText);
	  // A custom extra that carries the info text without the hashtag and link.
	  sharingIntent.putExtra("selectedText", mySelectedText);
      List<Parcelable> extraIntents = new ArrayList<Parcelable>();

      Intent chooser = Intent.createChooser(sharingIntent, RsLocale.get("Share"));
      // extraIntents stays empty, so the chooser gets no extra targets.
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[] {}));
      myFragment.startActivity(chooser);	
	}
	
	/**
	 * Builds the location and date line, followed by a weather line when weather data is present.
	 * A live moment gives just the location name; a moment today or tomorrow gives "Today in X
	 * (forecast)" or "Tomorrow in X (forecast)"; another date inside the forecast range gives
	 * "Weather forecast for <day name> (<month> <day>) in X"; any other date gives "X, <month>
	 * <day>".
	 */
	private String glFormatInfoText() {
		MomentModel momentModel = myFragment.getModel().getMomentModel();
        Moment moment = momentModel.moment;
		Location location = momentModel.location;

        String locationName = location.getInfo().getName();

        // openSharingIntent() reads this later, so it depends on this method having run first.
        mySubject = RsLocale.get("YoWindow Weather") + ": " + locationName;
		String dateTimeErea = locationName;
		
		if (!moment.isLive()) {
			boolean isToday = moment.findIsToday();
			boolean isTomorrow = moment.findIsTomorrow();
	        if  (isToday) {
	        	dateTimeErea = RsLocale.format("Today in {0} (forecast)", locationName);
	        }
	        else if (isTomorrow) {
	        	dateTimeErea = RsLocale.format("Tomorrow in {0} (forecast)", locationName);;
	        }
	        else {
				Date date = moment.requestLocalTime();
				Date gmtTime = moment.requestGmt();
		        // Date.getMonth() is 0-based and is used directly as the index into the month-name
		        // list; getDay() counts from Sunday = 0 in the same way.
		        int month = date.getMonth();
				int day = date.getDate();
				String dateName = TimeLocale.getLongMonthNames().get(month) + " " + day;
		        DateRange range = location.weather.forecast.getTimeRangeGmt();
		        // With no forecast range, the date is treated as outside the forecast.
		        boolean isForecast = range != null && range.isInside(gmtTime);
				if (isForecast) {
		        	int dow = date.getDay();
		        	dateName = TimeLocale.getLongDayNames().get(dow) + " (" + dateName + ")";
		        	dateTimeErea = RsLocale.format("Weather forecast for {0} in {1}", dateName, locationName);
		        }
		        else {
		        	dateTimeErea += ", " + dateName;
		        }
	        }
		}
		
        Weather weather = momentModel.weather;
        // The parts are joined with ", ", e.g. a temperature plus a sky description gives "<temp>,
        // <sky>". When neither is provided, a bare newline is still appended.
        if (weather.have) {
        	String text = "";
            
            YoNumber temperature = weather.temperature;
            if (temperature.isProvided()) {
            	text += UnitManager.geti().formatAspect("temperature", temperature.getValue(), true);
            }
            
            YoString sky = weather.sky.description;
            if (sky.isProvided()) {	
            	if (!text.isEmpty()) text += ", ";
            	text += RsLocale.get(sky.getValue());
            }
            
        	dateTimeErea += "\n" + text;
        }
        return dateTimeErea;
	}

	/**
	 * Draws one frame into the GL buffer and then reads the stage-sized area from (0, 0) into a
	 * bitmap, so the capture matches the current scene. The cancel flag is checked after each of
	 * the two costly steps.
	 */
	private Bitmap paintStageToBitmap() {

		Bitmap bmp = null;
		AppView view = myFragment.getApp().getView();
		view.getRenderer().onDrawFrame(null);
		if (myIsSharingCancelled) return null;
		
		Stage stage = view.getStage();
		
		bmp = BitmapUtil.createBitmapFromOpenGl(0, 0, stage.getWidth(), stage.getHeight());
		if (myIsSharingCancelled) return null;
		bmp.setHasAlpha(false);
		return bmp;
	}
	
	/**
	 * The stream is closed in finally even when compress or flush throws; the IOException still
	 * reaches the caller, which logs it and ends the share.
	 */
	protected void exportBitmap(Bitmap bmp, Bitmap.CompressFormat fmt, int quality, String filename)
			throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			bmp.compress(fmt, quality, out);
			out.flush();
		} finally {
			out.close();
		}
	}
	
	private MainActivity getActivity() {
		return myFragment.getMainActivity();
	}
}

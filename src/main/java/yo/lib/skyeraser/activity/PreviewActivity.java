/*
 * Shows a preview bitmap in a YoWindow-based layout and lets the user drag to change the hour of
 * the simulated sky. The bitmap comes from PhotoManager.getBitmap under the "preview" key, either
 * at once or later through loadPreviewHandler, whose handleMessage takes message 3 with the bitmap
 * or 4 on failure. onPreviewAvailable inflates the frame and slides it in, then after layout sizes
 * the YoWindow area, derives the horizon and sets the hour. ChangeTimeController watches touches
 * on the container and passes a Float hour to update, which stores it in the static
 * ourSelectedHour and saves it across recreation. The ambient color that comes back tints the
 * preview.
 */
package yo.lib.skyeraser.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.controller.ChangeTimeController;
import yo.lib.skyeraser.model.PhotoManager;
import yo.lib.skyeraser.utils.CommonUtils;
import yo.lib.skyeraser.utils.Logger;

public class PreviewActivity extends YoWindowBasedActivity implements Handler.Callback, Observer {
    private static final String EXTRA_HORIZON_LEVEL = "EXTRA_HORIZON_LEVEL";
    private static final String EXTRA_PREVIEW_IMAGE_TAG = "extra_preview_image_uri";
    private static final String EXTRA_SELECTED_HOUR = "selected_hour";
    private static final String LOG_TAG = "PreviewActivity";
    private static final String TAG = PreviewActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and outlives a single activity; any negative value
     * means no hour has been chosen yet.
     */
    private static float ourSelectedHour = -1.0f;
    private ChangeTimeController myChangeTimeController;
    private View myContainer;
    private ViewGroup myPreviewContainer;
    private LightCallback lightCallback = new LightCallback() {
        // Hops to the UI thread before touching the view; a LightingColorFilter with add 0 only
        // multiplies each channel by the ambient color.
        public void onAmbientColorReceived(final int ambientColor) {
            PreviewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    PreviewActivity.this.myPreviewView.setColorFilter(new LightingColorFilter(ambientColor, 0));
                }
            });
        }
    };
    /**
     * Created during construction on the main thread, so messages posted to it are handled on the
     * UI thread by handleMessage.
     */
    private final Handler loadPreviewHandler = new Handler(this);
    private ImageView myPreviewView;

    public PreviewActivity() {
        super(R.layout.preview_layout);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 16908332 is android.R.id.home, the app bar Up button.
            case 16908332:
                finish();
                return true;
            default:
                Log.w(getClass().getCanonicalName(), "Unsupported app bar element!");
                return false;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(RsLocale.get("Preview"));
        }
        this.myPreviewContainer = (ViewGroup) findViewById(R.id.preview_container);
        this.myContainer = findViewById(R.id.container);
        this.myChangeTimeController = new ChangeTimeController(this);
        this.myChangeTimeController.addObserver(this);
        // Touches anywhere on the container feed the controller, which reports hours back through
        // update.
        this.myContainer.setOnTouchListener(this.myChangeTimeController);
        if (savedInstanceState != null) {
            // Restores the hour after process death has reset the static field back to -1.
            ourSelectedHour = savedInstanceState.getFloat("selected_hour", -1.0f);
        }
    }

    protected void onYoWindowCreated() {
        // A non-null return means the bitmap is ready now; a null return leaves it to arrive
        // through loadPreviewHandler.
        Bitmap bitmapSource = PhotoManager.getBitmap(this, "preview", this.loadPreviewHandler);
        if (bitmapSource != null) {
            onPreviewAvailable(bitmapSource);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.myContainer.requestLayout();
    }

    private int getHorizonLevel() {
        // Falls back to 0 when there is no intent or no extra.
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_HORIZON_LEVEL, 0) : 0;
    }

    public static Intent newIntent(Context context, int horizonLevel, String previewImageUri) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(EXTRA_HORIZON_LEVEL, horizonLevel);
        intent.putExtra(EXTRA_PREVIEW_IMAGE_TAG, previewImageUri);
        return intent;
    }

    public void onPreviewAvailable(Bitmap previewBitmap) {
        Logger.v(LOG_TAG, "onPreviewAvailable");
        LayoutInflater.from(this).inflate(R.layout.view_preview_frame, this.myPreviewContainer, true);
        this.myPreviewView = (ImageView) this.myPreviewContainer.findViewById(R.id.preview_view);
        this.myPreviewView.setImageBitmap(previewBitmap);
        final Bitmap bitmap = previewBitmap;
        // Sizes are only known after the new frame has been laid out.
        this.myPreviewContainer.post(new Runnable() {
            public void run() {
        // Starts one view-width below its final place, then slides up over 300 ms while fading in.
        PreviewActivity.this.myPreviewView.setTranslationY((float) PreviewActivity.this.myPreviewView.getWidth());
        PreviewActivity.this.myPreviewView.animate().setDuration(300).translationY(0.0f).alpha(1.0f).setInterpolator(new AccelerateDecelerateInterpolator());
        // The gap between container and preview heights plus the horizon level from the intent;
        // for example, a container of 1000 px, a preview of 600 px and a level of 250 give 650.
        int horizon = (PreviewActivity.this.myContainer.getHeight() - PreviewActivity.this.myPreviewView.getHeight()) + getHorizonLevel();
        // Spreads twelve hours across the bitmap width: a 1200 px wide bitmap gives 100 px per
        // hour of drag.
        PreviewActivity.this.myChangeTimeController.setHourInterval(((float) bitmap.getWidth()) / 12.0f);
        updateYoWindowLayout(0.0f, 0.0f, (float) PreviewActivity.this.myContainer.getWidth(), (float) PreviewActivity.this.myContainer.getHeight(), horizon);
        // Negative stored hour (no choice yet) falls back to the current hour; hour 0 is reused
        // from the stored value.
        setYoWindowHour(ourSelectedHour >= 0.0f ? ourSelectedHour : getHour(), PreviewActivity.this.lightCallback);
            }
        });
    }

    public void update(Observable observable, Object data) {
        if (observable instanceof ChangeTimeController) {
            if (data instanceof Float) {
                // Kept in the static field so both onSaveInstanceState and a later preview reuse
                // it.
                ourSelectedHour = ((Float) data).floatValue();
                setYoWindowHour(ourSelectedHour, this.lightCallback);
            } else {
                Log.wtf(TAG, "Unsupported data type received: " + CommonUtils.getSimpleClassName(data));
            }
        } else {
            Log.wtf(TAG, "Unknown observable type: " + CommonUtils.getSimpleClassName(observable));
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                onPreviewAvailable((Bitmap) msg.obj);
                break;
            case 4:
                // Duration 1 is Toast.LENGTH_LONG; with nothing to show, the activity closes.
                Toast.makeText(this, "Failed to load preview!", 1).show();
                finish();
                break;
            default:
                Log.wtf(TAG, "Unsupported message type: " + msg.what);
                // Returning false lets the Handler fall back to its own handleMessage.
                return false;
        }
        return true;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("selected_hour", ourSelectedHour);
    }
}

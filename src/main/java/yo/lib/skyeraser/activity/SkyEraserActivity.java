/*
 * Hosts the sky-erasing flow as a stack of fragments around one PhotoData and returns the
 * landscape directory as the result URI. onCreate picks the source by intent action: restored
 * state, a gallery pick answered in onActivityResult, a landscape to view, a PhotoData passed in,
 * or a new photo URI; any other action finishes. The paths that parse a PhotoIO result store it in
 * myPendingResult, and onPostResume then opens the first fragment. Fragments steer the flow
 * through onAccept, onSkipSkyErasure and onFinish, and the activity finishes once the back stack
 * is empty. Finished-tutorial flags travel in and out in the EXTRA_PARAMS bundle.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.model.SkyEraserDataHolder;
import yo.lib.skyeraser.model.SkyEraserTutorialManager;
import yo.lib.skyeraser.ui.fragment.OnAcceptListener;
import yo.lib.skyeraser.ui.fragment.OnActionListener;
import yo.lib.skyeraser.ui.fragment.SkyEraserBaseFragment;
import yo.lib.skyeraser.ui.helper.FragmentTransactionHelper;
import yo.lib.skyeraser.utils.SkyEraserUtils;
import yo.lib.skyeraser.utils.ThreadUtils;

public class SkyEraserActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, SkyEraserDataHolder, OnAcceptListener, OnActionListener {
    public static final String ACTION_OPEN_ANY = "action_open_any";
    private static final String ACTION_OPEN_LANDSCAPE = "ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity";
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_PHOTO_DATA = "yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA";
    public static Uri DEBUG_LANDSCAPE_URI = null;
    /**
     * When set, the open-any action loads DEBUG_LANDSCAPE_URI straight into the editor instead of
     * asking the gallery.
     */
    public static boolean DEBUG_OPEN_EDITOR = false;
    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_PHOTO_DATA = "extra_photo_data";
    static {
        // Runs once when the class loads, before any layout is inflated, so vector drawable
        // resources work in compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Only becomes true for a photo that is not new; it decides whether the landscape is recorded
     * as the last one opened.
     */
    private boolean myCanBeSaved;
    /**
     * Non-null from the moment a photo result is parsed until onPostResume has opened the first
     * fragment.
     */
    private PhotoIO.ActivityResult myPendingResult;
    private PhotoData myPhotoData;
    private PhotoIO myPhotoIO;
    private Toolbar myToolBar;

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity pick up the same PhotoData in onCreate instead of parsing the
        // intent again.
        outState.putParcelable(EXTRA_PHOTO_DATA, this.myPhotoData);
    }

    protected void onDestroy() {
        // A configuration change hands the same PhotoData to the recreated activity through the
        // saved state, so only a final destroy recycles it.
        if (this.myPhotoData != null && !isChangingConfigurations()) {
            this.myPhotoData.recycle();
            this.myPhotoData = null;
        }
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set.
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_main);
        this.myToolBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // PhotoIO has to exist before the branches below, which parse intents with it.
        initPhotoIo(savedInstanceState);
        // Runs on every create, recreation included, marking tutorials finished from the launch
        // intent.
        restoreParams();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState != null) {
            // No pending result is set here, because the FragmentManager restores its own back
            // stack.
            this.myPhotoData = (PhotoData) savedInstanceState.getParcelable(EXTRA_PHOTO_DATA);
        } else if (ACTION_OPEN_ANY.equals(getIntent().getAction())) {
            try {
                if (DEBUG_OPEN_EDITOR) {
                    debugOpenEditor();
                } else {
                    // Request code 100 is the same one passed to parseActivityResult by
                    // onOpenNewPhoto and debugOpenEditor.
                    startActivityForResult(this.myPhotoIO.getOpenPhotoIntent(), 100);
                }
            } catch (Exception e) {
                // Any failure to launch the pick, such as having no app to handle the intent, ends
                // in this toast.
                Toast.makeText(this, "Install gallery app", 0).show();
            }
        } else if (ACTION_OPEN_LANDSCAPE.equalsIgnoreCase(getIntent().getAction())) {
            onOpenLandscape();
        } else if (ACTION_OPEN_PHOTO_DATA.equalsIgnoreCase(getIntent().getAction())) {
            onOpenPhotoData();
        } else if (ACTION_OPEN_NEW_PHOTO.equalsIgnoreCase(getIntent().getAction())) {
            onOpenNewPhoto();
        } else {
            finish();
        }
    }

    private void restoreParams() {
        Bundle bundle;
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            bundle = intent.getExtras();
            if (bundle.containsKey(EXTRA_PARAMS)) {
                bundle = bundle.getBundle(EXTRA_PARAMS);
                for (String key : bundle.keySet()) {
                    // Only keys that hold true mark a tutorial finished; false or non-boolean
                    // values leave its state as it is.
                    if (bundle.getBoolean(key, false)) {
                        SkyEraserTutorialManager.geti().setTutorialFinished(key);
                    }
                }
            }
        }
    }

    private void addParams(Intent intent) {
        // Writes each finished tutorial as true, the same shape restoreParams reads, so a caller
        // can pass it back in later.
        List<String> tutorials = SkyEraserTutorialManager.geti().getFinishedTutorials();
        Bundle bundle = new Bundle();
        for (String tutorial : tutorials) {
            bundle.putBoolean(tutorial, true);
        }
        intent.putExtra(EXTRA_PARAMS, bundle);
    }

    private void onOpenPhotoData() {
        this.myPhotoData = (PhotoData) getIntent().getParcelableExtra(EXTRA_PHOTO_DATA);
        // PhotoData handed in by a caller is never recorded as the last opened landscape, and with
        // no result to wait for, the first fragment opens at once.
        this.myCanBeSaved = false;
        handlePendingResult();
    }

    public static Intent getOpenPhotoDataIntent(Activity context, PhotoData photoData, Bundle params) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction(ACTION_OPEN_PHOTO_DATA);
        intent.putExtra(EXTRA_PHOTO_DATA, photoData);
        if (params != null) {
            intent.putExtra(EXTRA_PARAMS, params);
        }
        return intent;
    }

    private void onOpenLandscape() {
        // Reads the landscape directory that getOpenLandscapeIntent stored as the intent data.
        PhotoIO.ActivityResult actionResult = this.myPhotoIO.parseViewIntent(getIntent());
        if (actionResult.isOk()) {
            this.myPhotoData = new PhotoData(actionResult.getLandscapeInfo(), actionResult.sourecePhotoUri);
            updateCanBeSaved();
            this.myPendingResult = actionResult;
            return;
        }
        finish();
    }

    private void onOpenNewPhoto() {
        // Treats the photo URI in the intent data as if a gallery pick with request 100 had
        // returned RESULT_OK (-1).
        PhotoIO.ActivityResult actionResult = this.myPhotoIO.parseActivityResult(100, -1, getIntent());
        if (actionResult.isOk()) {
            this.myPhotoData = new PhotoData(actionResult.getLandscapeInfo(), actionResult.sourecePhotoUri);
            updateCanBeSaved();
            this.myPendingResult = actionResult;
            return;
        }
        finish();
    }

    private void updateCanBeSaved() {
        // Only ever sets the flag; onOpenPhotoData is the only place that clears it.
        if (this.myPhotoData != null && !this.myPhotoData.isNewPhoto()) {
            this.myCanBeSaved = true;
        }
    }

    private void initPhotoIo(Bundle savedInstanceState) {
        this.myPhotoIO = new PhotoIO(this);
    }

    public void onBackPressed() {
        SkyEraserBaseFragment fragment = getTopFragment();
        // The top fragment gets first say; back falls through to the activity when there is no
        // fragment or it declines.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SkyEraserBaseFragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 16908332:
                SkyEraserBaseFragment topFragment = getTopFragment();
                // Up acts like back, but pops the back stack directly instead of calling the
                // activity's onBackPressed.
                if (topFragment == null || !topFragment.handleBackPressed()) {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The fragment list holds the fragments now added, so the top one is the last; assumes each
     * entry is a SkyEraserBaseFragment.
     */
    private SkyEraserBaseFragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // An empty back stack gives null even when fragments are attached, so back and Up then
        // fall to the activity.
        return (SkyEraserBaseFragment) (getSupportFragmentManager().getBackStackEntryCount() == 0 ? null : fragments.get(fragments.size() - 1));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onAccept(int source) {
        // Each source code picks the next step; for example 3 goes on to the horizon cut for a new
        // photo and returns the result otherwise, 4 and 6 do nothing, and an unknown code throws.
        switch (source) {
            case 1:
                FragmentTransactionHelper.toNewLandscapeConfirmationFragment(getSupportFragmentManager(), true);
                return;
            case 2:
                FragmentTransactionHelper.toPropertiesFragment(getSupportFragmentManager());
                return;
            case 3:
                if (this.myPhotoData.isNewPhoto()) {
                    FragmentTransactionHelper.toCutHorizonFragment(getSupportFragmentManager());
                    return;
                } else {
                    returnResult();
                    return;
                }
            case 4:
            case 6:
                return;
            case 5:
                returnResult();
                return;
            case 7:
                finish();
                return;
            case 8:
                FragmentTransactionHelper.toSkyEraserFragment(getSupportFragmentManager(), true);
                return;
            default:
                throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + source);
        }
    }

    public void onSkipSkyErasure() {
        returnResult();
    }

    public void onFinish(int finishCode) {
        switch (finishCode) {
            // Only finish code 1 returns a result; any other code is ignored.
            case 1:
                returnResult();
                return;
            default:
                return;
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        // myPhotoData must be set by now; the caller gets the landscape directory as the result
        // data.
        intent.setData(Uri.parse(this.myPhotoData.landscapeInfo.getDirUrl()));
        addParams(intent);
        // -1 is RESULT_OK.
        setResult(-1, intent);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoIO.ActivityResult actionResult = this.myPhotoIO.parseActivityResult(requestCode, resultCode, data);
        // Any result that is not OK, a cancelled pick included, closes the activity.
        if (actionResult.isOk()) {
            this.myPhotoData = new PhotoData(actionResult.getLandscapeInfo(), actionResult.sourecePhotoUri);
            updateCanBeSaved();
            this.myPendingResult = actionResult;
            return;
        }
        finish();
    }

    public PhotoIO getPhotoIo() {
        return this.myPhotoIO;
    }

    public PhotoData getPhotoData() {
        return this.myPhotoData;
    }

    public void fillPhotoData(PhotoData photoData) {
        // The first call adopts the given object; later calls merge it into the existing one
        // through fillFrom, so the activity keeps the same instance.
        if (this.myPhotoData == null) {
            this.myPhotoData = photoData;
        } else {
            this.myPhotoData.fillFrom(photoData);
        }
    }

    private void debugOpenEditor() {
        Intent intent = new Intent();
        intent.setData(DEBUG_LANDSCAPE_URI);

        // Parsed like a successful gallery pick under request 100, but with the debug URI as data.
        final PhotoIO.ActivityResult result = this.myPhotoIO.parseActivityResult(100, -1, intent);
        if (result.isOk()) {
            this.myPhotoData = new PhotoData(result.getLandscapeInfo(), result.sourecePhotoUri);
            // The fragment switch runs later on the main thread and is skipped if the activity is
            // finishing by then.
            ThreadUtils.scheduleOnMain(new Runnable() {
                public void run() {
                    if (!SkyEraserActivity.this.isFinishing()) {
                        if (DEBUG_OPEN_EDITOR) {
                            FragmentTransactionHelper.toSkyEraserFragment(SkyEraserActivity.this.getSupportFragmentManager(), true);
                        } else if (result.isNewPhoto()) {
                            throw new Error("NOT implemented");
                        } else {
                            FragmentTransactionHelper.toCropFragment(SkyEraserActivity.this.getSupportFragmentManager(), true, true, false);
                        }
                    }
                }
            });
        } else {
            finish();
        }
    }

    public void onBackStackChanged() {
        // The last fragment has been popped, so there is no step left to show.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    public static Intent getOpenLandscapeIntent(Context context, String landscapeDir) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction(ACTION_OPEN_LANDSCAPE);
        intent.setData(Uri.parse(landscapeDir));
        return intent;
    }

    /**
     * params is optional; the result comes back to the caller under reqCode.
     */
    public static void openNewPhoto(Activity activity, String photoUri, Bundle params, int reqCode) {
        Intent intent = new Intent(activity, SkyEraserActivity.class);
        intent.setAction(ACTION_OPEN_NEW_PHOTO);
        intent.setData(Uri.parse(photoUri));
        if (params != null) {
            intent.putExtra(EXTRA_PARAMS, params);
        }
        activity.startActivityForResult(intent, reqCode);
    }

    protected void onPostResume() {
        super.onPostResume();
        if (this.myPendingResult != null) {
            handlePendingResult();
        }
    }

    private void handlePendingResult() {
        // myPhotoData must be set; a new photo always starts at the crop step.
        if (this.myPhotoData.isNewPhoto()) {
            FragmentTransactionHelper.toCropFragment(getSupportFragmentManager(), true, true, false);
        } else {
            // The landscape is recorded only inside the SkyEraser app itself and only when it can
            // be saved.
            if (SkyEraserUtils.isSkyEraserApplication(this) && this.myCanBeSaved) {
                SkyEraserUtils.setLastOpenedLandscape(this, this.myPhotoData.landscapeInfo.getDirUrl());
            }
            // A landscape that already has a sky goes to the eraser; one without goes to crop with
            // its last flag set to true.
            if (this.myPhotoData.landscapeInfo.hasSky()) {
                FragmentTransactionHelper.toSkyEraserFragment(getSupportFragmentManager(), true);
            } else {
                FragmentTransactionHelper.toCropFragment(getSupportFragmentManager(), true, true, true);
            }
        }
        // Cleared so that later resumes don't open the first fragment again.
        this.myPendingResult = null;
    }
}

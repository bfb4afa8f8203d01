/*
 * Base for the sky-eraser fragments, tying each one to its host activity: at attach the host must
 * be an OnAcceptListener, and it is also read as a SkyEraserDataHolder and, when it implements
 * one, an OnActionListener. onViewCreated either loads photo data through PhotoManager behind a
 * progress dialog, or posts a call that hands the already loaded data to onPhotoDataLoaded. Saving
 * runs saveLandscapeWithPermission, then performWithPermission, then saveLandscape, which may ask
 * before replacing a file, and finally PhotoIO, whose onComplete leads to the onLandscapeSaved
 * hook. The class also provides a fading in-layout notification, a back-warning dialog, and
 * action-bar titles refreshed on start and on back-stack changes.
 */
package yo.lib.skyeraser.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.model.LoadPhotoHandler;
import yo.lib.skyeraser.model.PhotoDataConsumer;
import yo.lib.skyeraser.model.PhotoManager;
import yo.lib.skyeraser.model.SkyEraserDataHolder;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.ui.view.TransientNotification;
import yo.lib.skyeraser.utils.Logger;

/**
 * Base fragment for model for SkyEraser.
 */
public abstract class SkyEraserBaseFragment extends Fragment implements
        FragmentManager.OnBackStackChangedListener, PhotoIO.OnCompleteListener, PhotoDataConsumer {

    /**
     * Tag for the notification log calls; TAG below is used only by the warning-dialog listener.
     */
    private static final String LOG_TAG = "SkyEraserBaseFragment";
    private static final String TAG = SkyEraserBaseFragment.class.getCanonicalName();
    /**
     * Host activity, set in onAttach; onAttach throws if the host does not implement
     * OnAcceptListener.
     */
    private OnAcceptListener myAcceptListener;
    private ProgressDialog myProgressDialog;
    private WarningDialogClickListener warningDialogClickListener;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate,
     * the main thread; it is null before onCreate.
     */
    private Handler myUiHandler;
    /**
     * Rebuilt on every onViewCreated, with this fragment as the consumer of the loaded photo data.
     */
    private Handler myLoadPhotoHandler;
    /**
     * Stays null unless a subclass calls initBase with a layout that contains
     * R.id.progress_container; every progress-view method does nothing while it is null.
     */
    private ProgressView myProgressViewContainer;

    /**
     * Non-null only while a notification is shown or fading in; hideToast clears it as soon as the
     * fade-out starts.
     */
    private View myToastView;
    /**
     * Holds at most one pending runtime-permission request; a new request replaces an earlier one
     * that has not been answered.
     */
    private PermissionRequestHolder myPermissionRequestHolder;

    protected String myLogTag;

    public SkyEraserBaseFragment() {
        warningDialogClickListener = new WarningDialogClickListener(this);
        // Takes the runtime subclass's simple name, e.g. "NewLandscapeConfirmationFragment", for
        // log lines.
        myLogTag = getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myUiHandler = new Handler();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            myAcceptListener = (OnAcceptListener)activity;
            // Paired with the removal in onDetach, so a detached fragment gets no more back-stack
            // events.
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host activity and the interface it is missing.
            throw new ClassCastException(activity.toString()
                    + " must implement OnAcceptListener");
        }
    }

    @Override
    public void onDetach() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.removeOnBackStackChangedListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Dismisses any progress dialog so it does not outlive the fragment's view.
        hideProgressDialog();
        super.onDestroyView();
    }

    protected OnAcceptListener getOnAcceptListener() {
        return myAcceptListener;
    }

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarTitle();
    }

    protected void setActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    /**
     * Static nested class holding an explicit fragment reference; it serves both buttons of the
     * back-warning dialog.
     */
    private static class WarningDialogClickListener implements DialogInterface.OnClickListener {

        private final SkyEraserBaseFragment fragment;

        public WarningDialogClickListener(SkyEraserBaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    FragmentManager manager = fragment.getFragmentManager();
                    if (manager != null) {
                        // OK leaves the screen by popping the back stack and discards the edited
                        // mask; both happen only when a fragment manager is still present, while
                        // the dialog is dismissed in every case.
                        manager.popBackStack();
                        fragment.getSkyEraserDataHolder().getPhotoData().mask = null;
                    }
                    dialog.dismiss();
                } break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    dialog.cancel();
                } break;
                default:
                    Log.d(TAG, "Unsupported dialog button type: " + which);
                    break;
            }
        }
    }

    protected void showBackWarning() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(RsLocale.get("Warning"));
        builder.setMessage(RsLocale.get("Your changes will be lost"));
        builder.setPositiveButton("OK", warningDialogClickListener);
        builder.setNegativeButton(RsLocale.get("Cancel"),
                warningDialogClickListener);
        // Not cancelable, so the user must choose OK or Cancel.
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // At most one dialog at a time; calls made while one is showing, or with no activity, do
        // nothing.
        if (activity != null && myProgressDialog == null) {
            myProgressDialog = new ProgressDialog(activity);
            myProgressDialog.setMessage(RsLocale.get("Please wait..."));
            myProgressDialog.setCancelable(false);
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.show();
        }
    }

    protected boolean isProgressViewVisible() {
        return myProgressViewContainer != null &&
                myProgressViewContainer.getVisibility() == View.VISIBLE;
    }

    protected void showProgressView() {
        if (myProgressViewContainer != null) {
            myProgressViewContainer.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar)myProgressViewContainer.findViewById(R.id.progress_bar);
            progressBar.setIndeterminate(true);
            TextView text = (TextView)myProgressViewContainer.findViewById(R.id.progress_text);
            text.setText(RsLocale.get("Please wait..."));
        }
    }

    protected void hideProgressView() {
        if (myProgressViewContainer != null) {
            myProgressViewContainer.setVisibility(View.GONE);
        }
    }

    protected void initBase(View view) {
        // A layout without a progress container leaves any earlier container in place.
        ProgressView progressView = (ProgressView)view.findViewById(R.id.progress_container);
        if (progressView != null) {
            myProgressViewContainer = progressView;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresPhotoData = requiresPhotoData();
        Logger.v(myLogTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        // Subclasses that call super first still run their own onViewCreated code before any
        // photo-data callback arrives, because both branches below finish later.
        myLoadPhotoHandler = new LoadPhotoHandler(getActivity(), getSkyEraserDataHolder(), this);
        if (requiresPhotoData) {
            requestPhotoData();
        }
        else {
            // Posting delays onPhotoDataLoaded until after onViewCreated, including a subclass's
            // code after super, has returned, so loaded and not-loaded paths both report back
            // later on the UI thread.
            myUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPhotoDataNotRequired();
                }
            });
        }
    }

    private void onPhotoDataNotRequired() {
        PhotoData data = getPhotoData();
        // When there is no data at all, nothing is reported.
        if (data != null) {
            onPhotoDataLoaded(data);
        }
    }

    public final void requestPhotoData() {
        PhotoManager.loadPhotoData(getSkyEraserDataHolder(), myLoadPhotoHandler);
        // The dialog is hidden again by onPhotoDataLoaded in this class, or by onDestroyView.
        showProgressDialog();
    }

    protected boolean requiresPhotoData() {
        PhotoData data = getPhotoData();
        // Loading is needed when there is no PhotoData or it has no photo yet.
        return data == null || data.photo == null;
    }

    protected PhotoData getPhotoData() {
        FragmentActivity activity = getActivity();
        // Returns null when detached or when the host is not a data holder, unlike
        // getSkyEraserDataHolder, which throws for a host of the wrong type.
        return activity != null && activity instanceof SkyEraserDataHolder ? ((SkyEraserDataHolder)activity).getPhotoData() : null;
    }

    protected void hideProgressDialog() {
        if (myProgressDialog != null) {
            myProgressDialog.cancel();
            // Cleared so the next showProgressDialog builds a fresh dialog.
            myProgressDialog = null;
        }
    }

    protected AppCompatActivity getSupportActivity() {
        return (AppCompatActivity)getActivity();
    }

    /**
     * Gets parent activity that stores the data for application.
     *
     * @return SkyEraserData holder (activity).
     */
    public synchronized SkyEraserDataHolder getSkyEraserDataHolder() {
        Object activity = getActivity();
        try {
            // Casting a null activity yields null, so a detached fragment gets null rather than an
            // exception.
            return (SkyEraserDataHolder)activity;
        } catch (ClassCastException e) {
            // That should not normally happen
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement SkyEraserDataHolder");
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only the visible fragment sets the title, so hidden fragments on the back stack do not
        // overwrite it.
        if (isVisible()) {
            setActionBarTitle();
        }
    }

    /**
     * Provides opportunity to handle back button being pressed.
     * @return is handled
     */
    public boolean handleBackPressed() {
        // Default: back is not handled here, leaving it to the caller.
        return false;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        Logger.v(myLogTag, "onPhotoDataLoaded");
        hideProgressDialog();
    }

    public OnActionListener getOnActionListener() {
        // Null when the host does not implement OnActionListener.
        return getActivity() instanceof OnActionListener ? (OnActionListener)getActivity() : null;
    }

    protected void saveLandscape(final boolean unsafelyCheckUuid, final boolean includeContours) {
        final PhotoData photoData = getSkyEraserDataHolder().getPhotoData();
        // With unsafelyCheckUuid false and a file already present, the user is asked before
        // replacing; OK saves, and Cancel or dismissing does nothing. Without an activity nothing
        // is saved. In every other case the save starts at once.
        if (!unsafelyCheckUuid && getSkyEraserDataHolder().getPhotoIo().landscapeFileExists(photoData)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder.setTitle(RsLocale.get("Saving"));
                builder.setMessage(RsLocale.get("File already exists. Replace?"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSkyEraserDataHolder().getPhotoIo().saveLandscape(getActivity(), photoData, (PhotoIO.OnCompleteListener)SkyEraserBaseFragment.this);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        }
        else {
            getSkyEraserDataHolder().getPhotoIo().saveLandscape(getActivity(), photoData, this);
        }
    }

    protected void saveLandscape(final boolean unsafelyCheckUuid) {
        // Contours are not included on this path.
        saveLandscape(unsafelyCheckUuid, false);
    }

    protected void saveLandscapeWithPermission(final boolean unsafelyCheckUuid) {
        // Request code 11 is what onRequestPermissionsResult matches to deliver the answer back to
        // this callback.
        performWithPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean allowed) {
                if (!allowed) {
                    // Denial shows a dialog whose Retry runs this whole permission flow again;
                    // Cancel ends it.
                    displayStoragePermissionDeniedWarningForSavingLandscape(unsafelyCheckUuid);
                } else {
                    saveLandscape(unsafelyCheckUuid);
                }
            }
        }, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    public void displayStoragePermissionDeniedWarningForSavingLandscape(final boolean unsafelyCheckUuid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = RsLocale.get(RsLocale.get("New landscape"));
        builder
                .setMessage(RsLocale.get("YoWindow requires a permission to store landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(RsLocale.get("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(RsLocale.get("Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveLandscapeWithPermission(unsafelyCheckUuid);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onComplete() {
        // Called by PhotoIO when a save started here finishes; forwards to the subclass hook.
        onLandscapeSaved();
    }

    /**
     * Does nothing by default; subclasses override it to react to a finished save.
     */
    protected void onLandscapeSaved() {
    }

    protected abstract String getTitle();

    protected boolean isToastShown() {
        return myToastView != null;
    }

    protected void showToast(ViewGroup toastContainer, String message) {
        showToast(toastContainer, message, false);
    }

    protected void showToast(final ViewGroup toastContainer, final String message, final boolean highLight) {
        Logger.v(LOG_TAG, "showToast: message=%s", message);
        if (myToastView != null) {
            // A shown notification is first faded out before the new message replaces it.
            hideToast();
        }

        final Activity activity = getActivity();
        if (activity != null) {
            final TransientNotification notification;
            // The notification is inflated into an empty container once and reused as child 0
            // later, so the container's first child must be a TransientNotification.
            if (toastContainer.getChildCount() == 0) {
                LayoutInflater layoutInflater
                        = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                notification
                        = (TransientNotification)layoutInflater.inflate(
                        R.layout.view_transient_notification, toastContainer, false);
                toastContainer.addView(notification);
            }
            else {
                notification = (TransientNotification)toastContainer.getChildAt(0);
            }
            TextView text = (TextView)notification.findViewById(R.id.message);
            text.setText(message);
            myToastView = notification;
            final View toastView = myToastView;
            // A 500 ms linear fade-in; the background is picked when the fade starts and the view
            // is made visible when it ends.
            Animation anim = AnimationUtils.loadAnimation(toastView.getContext(), R.anim.fade_in);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (highLight) {
                        notification.setHightlightBackground();
                    }
                    else {
                        notification.setDefaultBackground();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toastView.startAnimation(anim);
        }
    }

    protected void hideToast() {
        Logger.v(LOG_TAG, "hideToast");
        if (myToastView != null) {
            final View toastView = myToastView;
            Animation anim = AnimationUtils.loadAnimation(toastView.getContext(), R.anim.fade_out);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is made invisible rather than removed, so the next showToast reuses
                    // it.
                    toastView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toastView.startAnimation(anim);
            // Cleared at once, so isToastShown is false while the fade-out is still running.
            myToastView = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the pending request with the same code is answered. It counts as allowed only if at
        // least one result came back and the first is granted; the result array can be empty when
        // the request is interrupted. The holder is then cleared.
        if (myPermissionRequestHolder != null && myPermissionRequestHolder.myRequestCode == requestCode) {
            myPermissionRequestHolder.myCallback.onResult(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            myPermissionRequestHolder = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void performWithPermission(PermissionCallback permissionCallback, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android M, permissions are granted at install time, so the callback runs at
            // once with true.
            permissionCallback.onResult(true);
        } else {
            // Needs an attached activity.
            int checkResult = getActivity().checkSelfPermission(permission);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                permissionCallback.onResult(true);
            } else {
                // The callback is kept until onRequestPermissionsResult delivers the user's
                // answer.
                myPermissionRequestHolder = new PermissionRequestHolder(requestCode, permissionCallback);
                this.requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }

    private class PermissionRequestHolder {
        private PermissionCallback myCallback;
        private int myRequestCode;
        public PermissionRequestHolder(int requestCode, PermissionCallback callback) {
            myCallback = callback;
            myRequestCode = requestCode;
        }
    }

    public interface PermissionCallback {
        void onResult(boolean allowed);
    }

    public Handler getMyUiHandler() {
        // Null until onCreate has run.
        return myUiHandler;
    }
}

/*
 * Lets the user rotate, pan and scale a photo in a CropImageView and records the view's pivot and
 * undisclosed size into the photo's LandscapeInfo, once for each screen orientation. When photo
 * data arrives, copies of the stored portrait and landscape infos are kept as a baseline, so back
 * handling can tell whether anything changed. The view is then set up through a Handler, using the
 * info for the current orientation. On an orientation change, the values for the old orientation
 * are stored before the field switches, and then the new orientation's info is applied. The
 * forward menu item is added only for new photos.
 */
package yo.lib.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.Size;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.model.PhotoDataConsumer;
import yo.lib.skyeraser.ui.helper.PhotoOperations;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

public class CropFragment extends SkyEraserBaseFragment implements CropImageView.CropEventListener, PhotoDataConsumer{

	/**
	 * Argument key. When true, a back press with changed orientation data starts a save instead of
	 * leaving.
	 */
	public static final String ARG_SAVE_ON_EXIT = "arg_save_on_exit";
	private CropImageView myCropImageView;
	/**
	 * Copies of the orientation infos taken when the photo data loaded, used as the baseline for
	 * hasChanges. It stays null until data arrives.
	 */
	private OrientationInfoHolder myInitialOrientationInfoHolder;
	private ViewGroup myPreviewContainer;
	private View myGuideSection;
	private Handler myHandler;
    private int myCurrentOrientation;
    private static final String LOG_TAG = "CropFragment";

    private boolean mySaveOnExit;

    /**
     * Static, so it is shared by all instances: the pinch hint shows once, and the flag is reset
     * only in onStop.
     */
    private static boolean ourPinchToastShown = false;

    private View.OnClickListener myOnRotateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // A rotation clears the stored display-mode params and the view's orientation info,
            // then requests photo data again so the view can be set up for the rotated photo.
            if(id == R.id.rotate_left){
                PhotoOperations.rotateLeft(getSkyEraserDataHolder());
                resetPivotAndScale();
                requestPhotoData();
            }else if(id == R.id.rotate_right){
                PhotoOperations.rotateRight(getSkyEraserDataHolder());
                resetPivotAndScale();
                requestPhotoData();
            }else {
                Logger.e(LOG_TAG, "Unsupported view " + v.toString());
            }
        }
    };
    /**
     * -1 means no options menu. onPhotoDataLoaded sets it to the forward menu for new photos.
     */
    private int myOptionsMenuRes = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        if(getArguments() != null && getArguments().containsKey(ARG_SAVE_ON_EXIT)){
            mySaveOnExit = getArguments().getBoolean(ARG_SAVE_ON_EXIT);
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myCropImageView = (CropImageView)view.findViewById(R.id.editor_view);
        view.findViewById(R.id.rotate_left).setOnClickListener(myOnRotateClick);
        view.findViewById(R.id.rotate_right).setOnClickListener(myOnRotateClick);
		myHandler = new Handler();
        // Must run after myCropImageView is assigned, because setCurrentOrientation forwards the
        // value to that view.
        setCurrentOrientation(getResources().getConfiguration().orientation);
        myPreviewContainer = (ViewGroup) view.findViewById(R.id.preview_container);
		myCropImageView.setCropEventListener(this);
		myGuideSection = view.findViewById(R.id.guide_section);
	}

	private void setCurrentOrientation(int orientation) {
        Logger.v(LOG_TAG, "setCurrentOrientation: orientation=%d", orientation);
        myCurrentOrientation = orientation;
        myCropImageView.setCurrentOrientation(myCurrentOrientation);
    }

    @Override
	public boolean handleBackPressed() {
		// The current values are stored first, so hasChanges compares fresh data. Returning true
		// consumes the back press only when a save was started; otherwise false lets default back
		// handling run.
		if(mySaveOnExit){
			storeOrientationParams();
			if(hasChanges()){
				saveLandscapeWithPermission(true);
				return true;
			}
		}
		
		return false;
	}

	private boolean hasChanges() {
		// With no baseline yet (data not loaded), this reports no changes. Otherwise it is true
		// when either orientation differs from the loaded copy.
		return myInitialOrientationInfoHolder != null && !myInitialOrientationInfoHolder.compare(getPhotoData().landscapeInfo);
	}

    @Override
    protected void onLandscapeSaved() {
        getOnActionListener().onFinish(1);
    }

    @Override
	protected String getTitle() {
		return RsLocale.get("Crop");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(myOptionsMenuRes > 0){
			inflater.inflate(myOptionsMenuRes, menu);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		PhotoData data = getPhotoData();
		// New photos skip this, because their values are stored when the forward item is chosen.
		if(data != null && !data.isNewPhoto()){
			storeOrientationParams();
		}
		ourPinchToastShown = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.forward){
			// Values are stored before accepting, so the next step sees the current pivot and
			// size.
			storeOrientationParams();

            getOnAcceptListener().onAccept(1);
            return true;
		}
		return false;
	}

	/**
	 * Builds a new OrientationInfo from the view's current pivot and undisclosed size and stores
	 * it under the current orientation. For any other orientation value, such as
	 * ORIENTATION_UNDEFINED, nothing is stored.
	 */
	private void storeOrientationParams() {
        Logger.v(LOG_TAG, "storeOrientationParams: orientation=%d", myCurrentOrientation);
		LandscapeInfo landscapeInfo = getSkyEraserDataHolder().getPhotoData().landscapeInfo;
		PointF photoPivot = myCropImageView.getPhotoPivot();
		Size undisclosedSize = myCropImageView.getUndisclosedSize();
		LandscapeInfo.OrientationInfo orientationInfo = new LandscapeInfo.OrientationInfo();
		orientationInfo.setPivot(new Point(photoPivot.x, photoPivot.y));
		orientationInfo.setUndisclosedSize(undisclosedSize);
        switch(myCurrentOrientation){
            case Configuration.ORIENTATION_PORTRAIT:
                landscapeInfo.setPortraitInfo(orientationInfo);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeInfo.setLandscapeInfo(orientationInfo);
                break;
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		myCropImageView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cut_frame_fragment, container, false);
		return view;
	}

	@Override
	public void onImageScale() {
		hideToast();
	}

	private void resetPivotAndScale() {
        Logger.v(LOG_TAG, "resetPivotAndScale");
		getPhotoData().landscapeInfo.resetDisplayModeParams();
        // Passing null clears the orientation info held by the view.
        myCropImageView.setLandscapeOrientationInfo(null);
	}

    private LandscapeInfo.OrientationInfo getLandscapeOrientationInfo(){
        LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
        // Any value other than portrait, including undefined, reads the landscape info.
        return myCurrentOrientation == Configuration.ORIENTATION_PORTRAIT ? landscapeInfo.getPortraitInfo() : landscapeInfo.getLandscapeInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.v(LOG_TAG, "onConfigurationChanged: orientation=%d", newConfig.orientation);
        // Order matters. Storing before switching writes the old layout's values under the old
        // orientation; switching first would file them under the new one.
        storeOrientationParams();
        setCurrentOrientation(newConfig.orientation);
        applyLandscapeOrientationInfo();
    }

    private void applyLandscapeOrientationInfo() {
        Logger.v(LOG_TAG, "applyLandscapeOrientationInfo");
        LandscapeInfo.OrientationInfo orientationInfo = getLandscapeOrientationInfo();
        myCropImageView.setLandscapeOrientationInfo(orientationInfo);
    }

    @Override
	public void onPhotoDataLoaded(final PhotoData photoData) {
		Logger.v(LOG_TAG, "onPhotoDataLoaded");
        // Copies keep the baseline as it was loaded, even if the stored infos change later. A
        // missing info stays null, which compare treats as equal only to null.
        LandscapeInfo.OrientationInfo portraitInfo = photoData.landscapeInfo.getPortraitInfo() != null? photoData.landscapeInfo.getPortraitInfo().copy() : null;
        LandscapeInfo.OrientationInfo landscapeInfo = photoData.landscapeInfo.getLandscapeInfo() != null? photoData.landscapeInfo.getLandscapeInfo().copy() : null;
        myInitialOrientationInfoHolder = new OrientationInfoHolder(portraitInfo, landscapeInfo);
        if(photoData.isNewPhoto()){
            myOptionsMenuRes = R.menu.sky_eraser_forward;
            getActivity().invalidateOptionsMenu();
        }
        if(myCropImageView != null){
            // Setup is posted to the Handler, so it runs later. The view may have been destroyed
            // by then (onDestroyView nulls it), hence the null check inside.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(myCropImageView == null){
                        return;
                    }
                    applyLandscapeOrientationInfo();
                    myCropImageView.setRealPhotoSampleSize(photoData.sampleSize);
                    myCropImageView.setup(photoData.photo, myCurrentOrientation);
                    showToast();
                }
            });
        }
        super.onPhotoDataLoaded(photoData);
	}

	private void showToast(){
		if(!ourPinchToastShown){
            showToast((ViewGroup) myGuideSection,
                    RsLocale.get("\u0420\u0430\u0437\u043c\u0435\u0441\u0442\u0438\u0442\u0435 \u043f\u0435\u0439\u0437\u0430\u0436 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435")
                    + "\n" + RsLocale.get("Pinch to zoom"));
			ourPinchToastShown = true;
		}
	}

	private class OrientationInfoHolder{
		private LandscapeInfo.OrientationInfo myPortraitInfo;
        private LandscapeInfo.OrientationInfo myLandscapeInfo;

		public OrientationInfoHolder(LandscapeInfo.OrientationInfo portraitInfo, LandscapeInfo.OrientationInfo landscapeInfo) {
            this.myPortraitInfo = portraitInfo;
            this.myLandscapeInfo = landscapeInfo;
		}

		/**
		 * True only when both orientations match the baseline.
		 */
		public boolean compare(LandscapeInfo landscapeInfo) {
            LandscapeInfo.OrientationInfo newPortraitInfo = landscapeInfo.getPortraitInfo();
            LandscapeInfo.OrientationInfo newLandscapeInfo = landscapeInfo.getLandscapeInfo();
            return compare(newPortraitInfo, myPortraitInfo) && compare(newLandscapeInfo, myLandscapeInfo);
		}

		private boolean compare(LandscapeInfo.OrientationInfo info1, LandscapeInfo.OrientationInfo info2) {
            // Null-safe equality: two nulls are equal, null against non-null is unequal, and
            // otherwise OrientationInfo.equals decides.
            return info1 == null ? info2 == null : info1.equals(info2);
        }

	}
}

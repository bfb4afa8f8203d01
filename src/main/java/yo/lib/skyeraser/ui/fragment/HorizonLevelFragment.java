/*
 * Shows the photo in a HorizonView so the user can set the horizon level. When photo data arrives
 * with no horizon level set, a HorizonLevelFromMaskLoader runs behind a progress dialog. When it
 * finishes, the view receives the photo data and the loader is destroyed. If the level is already
 * set, the view receives the data at once. For new photos, a forward item accepts step 2.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.loader.support.HorizonLevelFromMaskLoader;
import yo.lib.skyeraser.model.PhotoDataConsumer;
import yo.lib.skyeraser.ui.view.HorizonView;

public class HorizonLevelFragment extends SkyEraserBaseFragment implements LoaderManager.LoaderCallbacks<Object>, PhotoDataConsumer {
    private static final int HORIZON_LEVEL_LOADER = 1;
    private HorizonView myHorizonView;
    private ViewGroup myGuideSection;
    /**
     * -1 means no options menu. It is set to the forward menu only when a new photo loads.
     */
    private int myOptionsMenuRes = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cut_horizon_fragment, container, false);
		return view;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(myOptionsMenuRes > 0){
            inflater.inflate(myOptionsMenuRes, menu);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.forward){
            getOnAcceptListener().onAccept(2);
            return true;
		}

		return false;
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		myHorizonView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		myHorizonView = (HorizonView)view.findViewById(R.id.horizon_image_view);
		myGuideSection = (ViewGroup)view.findViewById(R.id.guide_section);
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onStart() {
        super.onStart();
        // The hint is shown on every start, not just once.
        showToast(myGuideSection, RsLocale.get("Set horizon level"));
    }

    @Override
	protected String getTitle() {
		return RsLocale.get("Horizon Level");
	}

	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {
		super.onPhotoDataLoaded(photoData);
        if(photoData.isNewPhoto()){
            myOptionsMenuRes = R.menu.sky_eraser_forward;
            getActivity().invalidateOptionsMenu();
        }
		if (!photoData.landscapeInfo.isHorizonLevelSet()){
			// restartLoader replaces any existing loader with this id, so the level is computed
			// again for the current photo. onCreateLoader shows the progress dialog.
			getLoaderManager().restartLoader(HORIZON_LEVEL_LOADER, null, this);
		}
		else {
			myHorizonView.setPhotoData(photoData);
		}
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		showProgressDialog();
		HorizonLevelFromMaskLoader loader = new HorizonLevelFromMaskLoader(getActivity());
		// The loader works on the same PhotoData held by the data holder, which onLoadFinished
		// reads back.
		loader.setPhotoData(getSkyEraserDataHolder().getPhotoData());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object result) {
		// The loader's result object is not used. The view reads the photo data from the holder
		// instead.
		myHorizonView.setPhotoData(getSkyEraserDataHolder().getPhotoData());
		// Destroying the loader stops its callbacks, so the result is not delivered again later.
		getLoaderManager().destroyLoader(loader.getId());
		hideProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {}

}

/*
 * Collects a name, description and photo source for the landscape and shows a thumbnail of the
 * photo. Fields are pre-filled from LandscapeInfo when the view is created. Validation copies the
 * edited text back into LandscapeInfo and requires a non-empty id and name. For new photos, the
 * forward item validates and starts a save, and a finished save accepts step 5. For existing
 * photos, back is held until validation passes.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.b_2;

import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.cv.ImageProcessing;
import yo.lib.skyeraser.utils.FieldUtils;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapePropertiesFragment extends SkyEraserBaseFragment {

	private ImageView myPreview;
	private TextView myLandscapeName;
	private TextView myPhotoSource;
	private TextView myDescription;
    private int myOptionsMenuRes = -1;

    @Override
	public void onPhotoDataLoaded(PhotoData photoData){
		super.onPhotoDataLoaded(photoData);
		// Thumbnail side length in pixels, taken from a dimension resource.
		int thumbSize = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
		myPreview.setImageBitmap(ImageProcessing.createThumbnail(photoData, thumbSize));
        setupOptionsMenu();
	}

    private void setupOptionsMenu() {
        // If no photo data is available yet, no menu is set.
        if(getPhotoData() != null && getPhotoData().isNewPhoto()){
            myOptionsMenuRes = R.menu.sky_eraser_forward;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myPreview = (ImageView) view.findViewById(R.id.thumb_preview);
		
		myLandscapeName = (TextView)view.findViewById(R.id.landscape_name);
		myLandscapeName.setHint(RsLocale.get("Name"));
		
		myPhotoSource = (TextView)view.findViewById(R.id.source);
		myPhotoSource.setHint(RsLocale.get("Photo source"));
		
		myDescription = (TextView)view.findViewById(R.id.description);
		myDescription.setHint(RsLocale.get("Description"));
		
		SwitchCompat legalNoteSwitch = (SwitchCompat)view.findViewById(R.id.landscape_legal_note_switch);
		legalNoteSwitch.setText(RsLocale.get("I give my permission to include this landscape inside YoWindow collection"));
		
		presetText(getSkyEraserDataHolder().getPhotoData().landscapeInfo);
	}
	
	private void presetText(LandscapeInfo landscapeInfo) {
		// With an existing name the cursor is placed in the field; with an empty name the keyboard
		// is also shown. The cast requires the layout to use an EditText here.
		if(!TextUtils.isEmpty(landscapeInfo.getName())){
			myLandscapeName.setText(landscapeInfo.getName());
			FieldUtils.setCursor((EditText)myLandscapeName);
		}else {
			FieldUtils.setCursorAndShowKeyboard((EditText)myLandscapeName);
		}
				
		if(!TextUtils.isEmpty(landscapeInfo.getDescription())){
			myDescription.setText(landscapeInfo.getDescription());
		}
		
		if(!TextUtils.isEmpty(landscapeInfo.getPhotoSource())){
			myPhotoSource.setText(landscapeInfo.getPhotoSource());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(myOptionsMenuRes > 0){
			inflater.inflate(myOptionsMenuRes, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.landscape_properties_fragment, container, false);
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.forward){
            try {
                RsSystemContext.geti().analyticsTracker.a(new b_2.b_3()
                        .a("sky_eraser")
                        .b("landscape_made")
                        .a());
                // The tracker call is made before save, so it happens whether or not validation
                // passes.
                save();
            } catch (ValidationException e) {
                return true;
            }
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onLandscapeSaved() {
        getOnAcceptListener().onAccept(5);
    }

    private void save() throws ValidationException {
        if(!validateLandscapeInfo(getSkyEraserDataHolder().getPhotoData().landscapeInfo)){
            throw new ValidationException();
        }
		saveLandscapeWithPermission(false);
	}

	private boolean validateLandscapeInfo(LandscapeInfo landscapeInfo) {
		// A missing id fails without marking any field.
		if(TextUtils.isEmpty(landscapeInfo.getId())){
			return false;
		}
		
		String name = myLandscapeName.getText().toString();
        // The name is written before it is checked, so an empty name reaches landscapeInfo even
        // when validation fails. Unlike description and source, it is not trimmed.
        landscapeInfo.setName(name);
        if(TextUtils.isEmpty(name)){
			myLandscapeName.setError(RsLocale.get("Name"));
			myLandscapeName.requestFocusFromTouch();
			return false;
		}
		
		// Null text becomes an empty string; otherwise the text is trimmed.
		String description = myDescription.getText() == null? "" : myDescription.getText().toString().trim();
		landscapeInfo.setDescription(description);
		String photoSource = myPhotoSource.getText() == null ? "" : myPhotoSource.getText().toString().trim();
		landscapeInfo.setPhotoSource(photoSource);
		return true;
	}

    @Override
    public boolean handleBackPressed() {
        if(getPhotoData() != null && !getPhotoData().isNewPhoto()){
            // For existing photos, true consumes back while validation fails. When validation
            // passes, the edits are already written into landscapeInfo and back proceeds.
            return !validateLandscapeInfo(getSkyEraserDataHolder().getPhotoData().landscapeInfo);
        }
        return super.handleBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
	protected String getTitle() {
		return RsLocale.get("Properties");
	}
	
	/**
	 * Checked exception used only to signal a validation failure from save to
	 * onOptionsItemSelected.
	 */
	private static class ValidationException extends Exception {}
}

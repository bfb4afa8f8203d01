/*
 * Hosts the editor where the user masks out part of a photo with coloured markers.
 * onPhotoDataLoaded hands the photo, mask and horizon level to the DrawingView and opens the
 * yellow-marker scene. Each scene replaces the bottom bar layout and installs a
 * DrawingModeController, which turns tool clicks into brush or colour-kill calls on the
 * DrawingView. A tutorial walks through red-marker, blue-marker and final steps, driven by
 * onPathDrawn and recorded in SkyEraserTutorialManager. myCurentSceneId and myBottomBarViewHolder
 * are rebuilt on every scene change. Menu actions first call storeMask, so the edited mask and
 * photo reach the shared PhotoData before navigation.
 */
package yo.lib.skyeraser.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.d;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.activity.PreviewActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ColorsView;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.model.PhotoManager;
import yo.lib.skyeraser.model.SkyEraserTutorialManager;
import yo.lib.skyeraser.ui.callback.ColorKillerCallback;
import yo.lib.skyeraser.ui.helper.FragmentTransactionHelper;
import yo.lib.skyeraser.ui.view.BottomBarButton;
import yo.lib.skyeraser.ui.view.ThresholdSeekBar;
import yo.lib.skyeraser.utils.ActionModeWrapper;
import yo.lib.skyeraser.utils.ImmersiveModeHelper;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.skyeraser.utils.SkyEraserUtils;

public class SkyEraserFragment extends SkyEraserBaseFragment
		implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, NumberPicker.OnValueChangeListener,
		DrawingView.OnEditEventListener, ThresholdSeekBar.OnThresholdChangeListener {

	private static final int MODE_DRAWING = 1;
	public static final int MODE_YELLOW_MARKER = 2;
	/**
	 * Scene ids for showScene. myCurentSceneId holds one of these, or -1 when no scene has been
	 * shown for the current view.
	 */
	private static final int SCENE_ERASER = 1;
	private static final int SCENE_YELLOW_MARKER = 2;
	private static final int SCENE_YELLOW_MARKER_RESULTS = 3;
	@Deprecated
	private static final int SCENE_MAGIC_ERASE_MODE = 4;
	public static final String PREVIEW_TAG = "preview";
	/**
	 * Keys under which SkyEraserTutorialManager tracks whether each tutorial step is running or
	 * finished.
	 */
	private static final String RED_MARKER_TUTORIAL = "red tutorial";
	private static final String BLUE_MARKER_TUTORIAL = "blue tutorial";
	private static final String LOG_TAG = "SkyEraserFragment";

	private DrawingView myDrawingView;
	private View myRootView;

	private DrawingModeController myDrawingModeController;
	private int myMode;
	private BottomBarViewHolder myBottomBarViewHolder;
	private Button myActionButton;

	private ViewGroup myBottomBarView;
	private ViewGroup myAdditionalBottomBar;
	private ViewGroup myToastSection;

	private ActionModeWrapper myActionMode;
	private ColorKillerCallback myColoKillerCallback;

	private ColorKiller myColorKiller;
	private SkyEraserTutorialManager myTutorialManager;
	private int oldBitmapGenId;

	/**
	 * Looks up the tool buttons inside whatever layout is currently inflated into the bottom bar,
	 * so any field may be null when that layout lacks the id. It is rebuilt by changeSceneLayout
	 * on every scene change, which starts each scene with an empty selection record.
	 */
	private class BottomBarViewHolder {
		private final View pen;
		private final View eraser;
		private final View undo;
		private final View preview;
		private final View wandThreshold;
		private final View smartEraser;
		private final View yellowPen;
		private final View magicWandMode;
		/**
		 * Views are appended on each selection, so the list can hold the same view more than once;
		 * unSelectAll clears every entry regardless.
		 */
		private List<View> mySelectedViews;

		BottomBarViewHolder(View view) {
			pen = view.findViewById(R.id.penButton);
			eraser = view.findViewById(R.id.eraserButton);
			undo = view.findViewById(R.id.undoButton);
			preview = view.findViewById(R.id.previewButton);
			wandThreshold = view.findViewById(R.id.magic_threshold_seek_bar);
			smartEraser = view.findViewById(R.id.smartEraserButton);
			yellowPen = view.findViewById(R.id.yellowPenButton);
			magicWandMode = view.findViewById(R.id.magicWandMode);
			mySelectedViews  = new ArrayList<>();
		}

		/**
		 * Deselects only views recorded by setSelected, not views whose selected state was set
		 * elsewhere.
		 */
		public void unSelectAll() {
			for (View view : mySelectedViews) {
				view.setSelected(false);
			}
			mySelectedViews.clear();
		}

		/**
		 * Matches the id against the five tool views only, so passing the undo, preview or seek
		 * bar id selects nothing.
		 */
		public void setSelected(int id) {
			selectInternal(pen, id);
			selectInternal(eraser, id);
			selectInternal(smartEraser, id);
			selectInternal(yellowPen, id);
			selectInternal(magicWandMode, id);
		}

		public void setUnSelected(int id) {
			unSelectInternal(pen, id);
			unSelectInternal(eraser, id);
			unSelectInternal(smartEraser, id);
			unSelectInternal(yellowPen, id);
			unSelectInternal(magicWandMode, id);
		}

		/**
		 * The null check covers scene layouts that omit a given button.
		 */
		private void selectInternal(View view, int id) {
			if (view != null && view.getId() == id) {
				view.setSelected(true);
				mySelectedViews.add(view);
			}
		}

		private void unSelectInternal(View view, int id) {
			if (view != null && view.getId() == id) {
				view.setSelected(false);
				mySelectedViews.remove(view);
			}
		}
	}

	private static final String TAG_COLOR_KILL_PIXEL_MODE = "ColorKillPixelMode";

	private static final String TAG = SkyEraserFragment.class.getCanonicalName();

	/**
	 * Starts as a no-op; each show*Scene method replaces it with that scene's
	 * DrawingModeController before wiring the tool buttons.
	 */
	private View.OnClickListener myOnDrawButtonsClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		}
	} ;

	/**
	 * Handles the undo and preview buttons, which act immediately and never change the tool
	 * selection. A failure to open the preview is caught and reported with a short toast instead
	 * of propagating.
	 */
	private View.OnClickListener myOnControlButtonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int buttonId = v.getId();
			if (buttonId == R.id.undoButton) {
				myDrawingView.undo();
			} else if (buttonId == R.id.previewButton) {
				try {
					toPreviewActivity();
				} catch (NavigationException | IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "Preview is not available", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	private WeakReference<Bitmap> myPreviewBitmap = new WeakReference<>(null);
	/**
	 * DrawingView reports colour-kill progress through this. setCallbacks attaches it, and
	 * exitColorKillMode detaches it, so these methods only react while colour-kill mode is active.
	 */
	private DrawingView.Callback myColorKillUICallback = new DrawingView.Callback() {


		@Override
		public void onSelectAreaModeEnabled() {
			Logger.v(LOG_TAG, "onSelectAreaModeEnabled");
			// Entering area mode shows the second step of the yellow-marker flow and switches to
			// the results scene's bottom bar.
			showToast(myToastSection, RsLocale.format("Step {0}.", "2") + " " + RsLocale.get(
					"Вырезайте небо - проводите красным маркером по желтым областям."), true);
			showScene(SCENE_YELLOW_MARKER_RESULTS);
		}

		@Override
		public void onSelectAreaModeDisabled() {
			Logger.v(LOG_TAG, "onSelectAreaModeDisabled");
			showScene(SCENE_YELLOW_MARKER);
		}

		@Override
		public void onColorKillStarted() {
			Logger.v(LOG_TAG, "onColorKillStarted");
			showProgressView();
		}

		@Override
		public void onColorKillFinished() {
			Logger.v(LOG_TAG, "onColorKillFinished");
			hideProgressView();
		}

		// Drives the tutorial and does nothing unless the red tutorial is running. If the blue
		// step is also running, this path completes both steps. Otherwise the red path must be
		// longer than 10 mm converted to pixels; for example, at an xdpi of 320 that is 10 / 25.4
		// * 320 ≈ 125.98, cast to 125 px, before the blue instructions appear.
		@Override
		public void onPathDrawn() {

			if (myTutorialManager.isTutorialRunning(RED_MARKER_TUTORIAL)) {
				if (myTutorialManager.isTutorialRunning(BLUE_MARKER_TUTORIAL)) {
					showRedTutorialFinalStep();
					myTutorialManager.setTutorialFinished(RED_MARKER_TUTORIAL);
					myTutorialManager.setTutorialFinished(BLUE_MARKER_TUTORIAL);
				} else if (myDrawingView.calculateRedPathLength() > (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, 10, getContext().getResources().getDisplayMetrics())) {
					showBlueMarkerInstructions();

				}


			}

		}


	};
	/**
	 * Menu resource to inflate; -1 means none has been chosen yet, and onCreateOptionsMenu then
	 * inflates nothing.
	 */
	private int myOptionsMenuRes = -1;

	/**
	 * setupOptionsMenu runs before showScene, so on a first load the scene id is still -1 and the
	 * forward or main menu is chosen, not the yellow-marker menu, even though the yellow-marker
	 * scene is shown next.
	 */
	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {
		setupOptionsMenu(photoData);
		myDrawingView.setPhoto(photoData.photo);
		myDrawingView.setDefaultMask(photoData.mask);
		myDrawingView.setHorizonLevel(photoData.landscapeInfo.getHorizonLevel());
		showScene(SCENE_YELLOW_MARKER);
		super.onPhotoDataLoaded(photoData);
	}

	/**
	 * Yellow-marker scenes get their own menu. Otherwise a new photo gets the forward menu and an
	 * existing one the main menu. invalidateOptionsMenu makes the system call onCreateOptionsMenu
	 * again with the new choice.
	 */
	private void setupOptionsMenu(PhotoData data) {
		if (myCurentSceneId == SCENE_YELLOW_MARKER || myCurentSceneId == SCENE_YELLOW_MARKER_RESULTS) {
			myOptionsMenuRes = R.menu.sky_eraser_yellow_marker_menu;

		} else {
			if (data.isNewPhoto()) {
				myOptionsMenuRes = R.menu.sky_eraser_forward;
			} else {
				myOptionsMenuRes = R.menu.sky_eraser_main_menu;
			}
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * The steps depend on each other: the ColorKiller needs the DrawingView's mask colour, the
	 * ColorKillerCallback needs both, and setCallbacks needs that callback. The bottom bar is
	 * measured before the first layout pass so the DrawingView knows the height it occupies.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		d tracker = RsSystemContext.geti().analyticsTracker;
		tracker.a("SkyEraser");
		tracker.a(new b_2.a_2().a());
		myTutorialManager = SkyEraserTutorialManager.geti();

		myRootView = view;
		getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
		myDrawingView = (DrawingView) view.findViewById(R.id.drawing);

		// The ColorKiller is built with the same colour the DrawingView uses for its mask.
		myColorKiller = new ColorKiller(myDrawingView.getMaskColor());

		myColoKillerCallback = new ColorKillerCallback(myColorKiller, myDrawingView);

		myActionButton = (Button) view.findViewById(R.id.action_button);
		myActionButton.setOnClickListener(this);

		myDrawingView.setContext(getActivity());
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		myDrawingView.setScreenHeight(display.getHeight());
		myDrawingView.setScreenWidth(display.getWidth());
		myDrawingView.setColorsView((ColorsView) view.findViewById(R.id.colorsView));
		myDrawingView.setBrushType(DrawingView.BrushType.PEN);

		myBottomBarView = (ViewGroup) view.findViewById(R.id.sky_eraser_bottom_bar);
		setCallbacks();
		myAdditionalBottomBar = (ViewGroup) view.findViewById(R.id.additional_bottom_bar_section);
		// Passing 0 for both specs means MeasureSpec.UNSPECIFIED, which yields the bar's natural
		// height before the view has been laid out.
		myBottomBarView.measure(0, 0);
		myDrawingView.setBottomBarHeight(myBottomBarView.getMeasuredHeight());
		ThresholdSeekBar seekBar = (ThresholdSeekBar) view.findViewById(R.id.magic_threshold_seek_bar);
		// The seek bar starts at the killer's current threshold, and later moves arrive in
		// onThresholdChanged.
		seekBar.setValue(myColorKiller.getCompositeThreshold());
		seekBar.setThresholdChangeListener(this);
		ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), true);

		// The tutorial restarts on each view creation until the manager records the red step as
		// finished.
		if (!myTutorialManager.isTutorialFinished(RED_MARKER_TUTORIAL)) {
			startRedMarkerTutorial();
		}
		myActionButton.setVisibility(View.GONE);


	}

	private void startRedMarkerTutorial() {
		showRedMarkerToastAndDisableButtons();
	}

	/**
	 * First tutorial step. Only the pen and undo stay usable, and setBottomButtonsEnabled only
	 * affects BottomBarButtons that are direct children of the current bar.
	 */
	private void showRedMarkerToastAndDisableButtons() {
		showToast(myToastSection, RsLocale.get("Use Red marker to erase the sky.") + "\n" + RsLocale.get(
				"Drag over the sky to erase it."));
		setBottomButtonsEnabled(false);
		setBottomButtonEnabled(R.id.penButton, true);
		setBottomButtonEnabled(R.id.undoButton, true);
		myTutorialManager.startTutorial(RED_MARKER_TUTORIAL);
	}

	/**
	 * Second tutorial step. It enables pen, eraser and undo, and moves both the highlight and the
	 * brush to the eraser so the next path drawn is a recovering one.
	 */
	private void showBlueMarkerInstructions() {
		showToast(myToastSection, RsLocale.get("Use Blue marker to recover."));
		setBottomButtonsEnabled(false);
		setBottomButtonEnabled(R.id.penButton, true);
		setBottomButtonEnabled(R.id.eraserButton, true);
		setBottomButtonEnabled(R.id.undoButton, true);
		myBottomBarViewHolder.unSelectAll();
		myBottomBarViewHolder.setSelected(R.id.eraserButton);
		myDrawingView.setBrushType(DrawingView.BrushType.ERASER);
		myTutorialManager.startTutorial(BLUE_MARKER_TUTORIAL);
	}

	/**
	 * Final tutorial step. It restores the pen and marks the red step finished. After 4 seconds
	 * (4000 ms on the UI handler), onRedTutorialFinished hides the toast and re-enables every bar
	 * button.
	 */
	private void showRedTutorialFinalStep() {
		showToast(myToastSection, RsLocale.get("Erase the sky") + "...");
		setBottomButtonsEnabled(false);
		setBottomButtonEnabled(R.id.penButton, true);
		setBottomButtonEnabled(R.id.eraserButton, true);
		setBottomButtonEnabled(R.id.undoButton, true);
		myBottomBarViewHolder.unSelectAll();
		myBottomBarViewHolder.setSelected(R.id.penButton);
		myDrawingView.setBrushType(DrawingView.BrushType.PEN);
		myTutorialManager.setTutorialFinished(RED_MARKER_TUTORIAL);
		myActionButton.setVisibility(View.GONE);
		getMyUiHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onRedTutorialFinished();
			}
		}, TimeUnit.SECONDS.toMillis(4));

	}

	private void onRedTutorialFinished() {
		hideToast();
		setBottomButtonsEnabled(true);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		Logger.v(LOG_TAG, "onSystemUiVisibilityChange");
	}


	/**
	 * Leaves immersive mode when stopped; onWindowFocusChanged re-enters it once the window
	 * regains focus.
	 */
	@Override
	public void onStop() {
		ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(),
				false);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus leaves the mode untouched; only gaining focus reapplies it.
		if (hasFocus) {
			ImmersiveModeHelper.setImmersiveMode(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(),
					hasFocus);
		}
	}

	/**
	 * After changing the threshold, the colour kill is restarted so the DrawingView applies the
	 * new value.
	 */
	@Override
	public void onThresholdChanged(int value) {
		Logger.v(LOG_TAG, "onThresholdChanged: value=%d", value);
		myColorKiller.setCompositeThreshold(value);
		myDrawingView.restartColorKill();
	}

	/**
	 * Reset to -1 in onDestroyView so that a recreated view is not treated as already showing a
	 * scene.
	 */
	private int myCurentSceneId = -1;

	/**
	 * Returns without work when the scene is already current (unless forced) or when the fragment
	 * has no activity or view. An id without a case still becomes the current scene id.
	 */
	private void showScene(int sceneId, boolean force) {
		int currentSceneId = myCurentSceneId;
		Logger.v(LOG_TAG, "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, sceneId, currentSceneId);
		if ((!force && myCurentSceneId == sceneId) || getActivity() == null || (ViewGroup) getView() == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		switch (sceneId) {
			case SCENE_ERASER:
				showEraserScene(inflater);
				break;
			case SCENE_YELLOW_MARKER:
				showYellowMarkerScene(inflater);
				break;
			case SCENE_YELLOW_MARKER_RESULTS:
				showYellowMarkerResultsScene(inflater);
				break;
		}
		myCurentSceneId = sceneId;
	}

	private void showScene(int sceneId) {
		showScene(sceneId, false);
	}

	/**
	 * Clearing and re-inflating discards the previous buttons along with their enabled and
	 * selected states. The holder is rebuilt so it refers to the new views.
	 */
	private void changeSceneLayout(int sceneLayout, LayoutInflater inflater) {
		myBottomBarView.removeAllViews();

		inflater.inflate(sceneLayout, myBottomBarView, true);
		myBottomBarViewHolder = new BottomBarViewHolder(myBottomBarView);
	}

	/**
	 * Only direct children are visited, so BottomBarButtons nested inside inner groups keep their
	 * state.
	 */
	private void setBottomButtonsEnabled(boolean isEnabled) {
		for (int i = 0; i < myBottomBarView.getChildCount(); i++) {
			View child = myBottomBarView.getChildAt(i);
			if (child instanceof BottomBarButton) {
				child.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * findViewById searches the whole subtree, so unlike setBottomButtonsEnabled this reaches
	 * nested buttons; a missing id is ignored.
	 */
	private void setBottomButtonEnabled(int resId, boolean isEnabled) {
		BottomBarButton b = ((BottomBarButton) myBottomBarView.findViewById(resId));
		if (b != null) {
			b.setEnabled(isEnabled);
		}
	}

	/**
	 * The id must exist in the current layout, because the result is used without a null check. A
	 * null caption is passed for the undo and preview buttons.
	 */
	private void setupBottomButton(int resId, String caption, int iconDrawableId, View.OnClickListener listener) {
		BottomBarButton button = (BottomBarButton) myBottomBarView.findViewById(resId);
		button.setCaption(caption);
		button.setButtonDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), iconDrawableId));
		button.setOnClickListener(listener);
	}

	private void showEraserScene(LayoutInflater inflater) {
		hideAdditionalBottomBar();
		changeSceneLayout(R.layout.eraser_main_bottom_bar_items, inflater);

		// The controller is stored as the draw-button listener before the tool buttons are wired,
		// so every tool button gets this scene's controller.
		myDrawingModeController = new DefaultDrawingModeController();
		myOnDrawButtonsClickListener = myDrawingModeController;
		setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
		setupBottomButton(R.id.penButton, RsLocale.get("Erase"), R.drawable.ic_red_pencil_with_outline,
				myOnDrawButtonsClickListener);
		setupBottomButton(R.id.eraserButton, RsLocale.get("Recover"), R.drawable.ic_blue_pencil_with_outline,
				myOnDrawButtonsClickListener);

		setupBottomButton(R.id.smartEraserButton, "Trim", R.drawable.ic_red_eraser_with_outline,
				myOnDrawButtonsClickListener);
		myBottomBarView.findViewById(R.id.smartEraserButton).setVisibility(D.debug ? View.VISIBLE : View.GONE);
		setupBottomButton(R.id.yellowPenButton, RsLocale.get(RsLocale.get("Выделение")),
				R.drawable.ic_yellow_pencil_with_outline, myOnDrawButtonsClickListener);
		setupBottomButton(R.id.previewButton, null, R.drawable.ic_preview, myOnControlButtonsClickListener);

		myBottomBarViewHolder.setSelected(R.id.penButton);
		setActionBarTitle();
		myActionButton.setVisibility(View.GONE);

	}

	/**
	 * Builds the yellow-marker bar with the yellow pen highlighted and starts a fresh pixel
	 * selection. Until the DrawingView has a yellow area, only the yellow pen and undo remain
	 * enabled.
	 */
	private void showYellowMarkerScene(LayoutInflater inflater) {

		changeSceneLayout(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);

		myDrawingModeController = new YellowMarkerModeController();
		myOnDrawButtonsClickListener = myDrawingModeController;
		setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
		setupBottomButton(R.id.penButton, RsLocale.get("Erase"), R.drawable.ic_red_pencil_with_outline,
				myOnDrawButtonsClickListener);
		setupBottomButton(R.id.eraserButton, RsLocale.get("Recover"), R.drawable.ic_blue_pencil_with_outline,
				myOnDrawButtonsClickListener);
		setupBottomButton(R.id.yellowPenButton, RsLocale.get(RsLocale.get("Выделение")),
				R.drawable.ic_yellow_pencil_with_outline, myOnDrawButtonsClickListener);
		setupBottomButton(R.id.previewButton, null, R.drawable.ic_preview, myOnControlButtonsClickListener);

		myBottomBarViewHolder.setSelected(R.id.yellowPenButton);
		// Exiting first commits any selected pixel and detaches the UI callback.
		// startColorKillerMode then reattaches the callbacks through onPreColorKill.
		exitColorKillMode();
		startColorKillerMode();
		setActionBarTitle();

		if (!myDrawingView.hasYellowArea()) {
			setBottomButtonsEnabled(false);
			setBottomButtonEnabled(R.id.yellowPenButton, true);
			setBottomButtonEnabled(R.id.undoButton, true);
		}
	}

	/**
	 * Differs from startColorKillerMode only in calling resumeColorKillPixel instead of
	 * startColorKillPixel. Both reattach the callbacks and show the step-one toast.
	 */
	private void resumeColorKill() {
		onPreColorKill();
		myDrawingView.resumeColorKillPixel();
	}

	private void onPreColorKill() {
		setCallbacks();
		showToast(myToastSection, RsLocale.format("Step {0}.", "1") + " " + RsLocale.get("Tap the sky to select a portion of it"));
	}

	private void startColorKillerMode() {
		onPreColorKill();
		myDrawingView.startColorKillPixel();

	}

	/**
	 * Shows the same buttons as the yellow scene but enables all of them. It neither starts nor
	 * exits colour-kill mode, since it is reached while that mode is already active.
	 */
	private void showYellowMarkerResultsScene(LayoutInflater inflater) {
		changeSceneLayout(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);

		myDrawingModeController = new YellowMarkerModeController();
		myOnDrawButtonsClickListener = myDrawingModeController;
		setupBottomButton(R.id.undoButton, null, R.drawable.undo, myOnControlButtonsClickListener);
		setupBottomButton(R.id.penButton, RsLocale.get("Erase"), R.drawable.red_pencil_with_outline,
				myOnDrawButtonsClickListener);
		setupBottomButton(R.id.eraserButton, RsLocale.get("Recover"), R.drawable.blue_pencil_with_outline,
				myOnDrawButtonsClickListener);
		setupBottomButton(R.id.yellowPenButton, RsLocale.get(RsLocale.get("Выделение")),
				R.drawable.ic_yellow_pencil_with_outline, myOnDrawButtonsClickListener);
		setupBottomButton(R.id.previewButton, null, R.drawable.ic_preview, myOnControlButtonsClickListener);

		setActionBarTitle();
		setBottomButtonsEnabled(true);
		myBottomBarViewHolder.setSelected(R.id.yellowPenButton);
	}

	private void showActionButton(String message, View.OnClickListener clickListener) {
		myActionButton.setText(message);
		myActionButton.setVisibility(View.VISIBLE);
		myActionButton.setOnClickListener(clickListener);
	}

	/**
	 * Back is swallowed while the progress view is up. With unsaved drawing changes it shows a
	 * warning and is also consumed; otherwise false lets the default back handling run.
	 */
	@Override
	public boolean handleBackPressed() {
		if (isProgressViewVisible()) {
			return true;
		}
		if (myDrawingView.hasChanges()) {
			showBackWarning();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Inflates only after setupOptionsMenu has picked a resource, then localises the titles and
	 * may reveal the open item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (myOptionsMenuRes > 0) {
			inflater.inflate(myOptionsMenuRes, menu);
			applyRSStrings(menu);
			showDebugMenues(menu);
		}
	}

	/**
	 * Each title from the menu XML serves as the lookup key for its localised text.
	 */
	private void applyRSStrings(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setTitle(RsLocale.get(item.getTitle().toString()));
		}
	}

	/**
	 * The open item is made visible only when SkyEraserUtils identifies the running application as
	 * the sky eraser one.
	 */
	private void showDebugMenues(Menu menu) {
		if (SkyEraserUtils.isSkyEraserApplication(getActivity())) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getItemId() == R.id.open) {
					item.setVisible(true);
				}
			}
		}
	}

	/**
	 * After saving, only an existing photo reports acceptance, using the same code as the forward
	 * item.
	 */
	@Override
	protected void onLandscapeSaved() {
		if (!getPhotoData().isNewPhoto()) {
			getOnAcceptListener().onAccept(3);
		}
	}

	/**
	 * Every item first exits colour-kill mode so a pending selection is committed. Each navigation
	 * item calls storeMask so the edited mask reaches PhotoData before the fragment is left.
	 * Unknown ids go to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		exitColorKillMode();
		if (item.getItemId() == R.id.forward) {
			storeMask();
			getOnAcceptListener().onAccept(3);
		} else if (item.getItemId() == R.id.accept) {
			exitColorKillMode();
			storeMask();
			saveLandscapeWithPermission(true);
		} else if (item.getItemId() == R.id.crop) {
			storeMask();
			FragmentTransactionHelper.toCropFragment(getFragmentManager(), false, true, false);
		} else if (item.getItemId() == R.id.horizon) {
			storeMask();
			FragmentTransactionHelper.toCutHorizonFragment(getFragmentManager());
		} else if (item.getItemId() == R.id.properties) {
			storeMask();
			FragmentTransactionHelper.toPropertiesFragment(getFragmentManager());
		} else if (item.getItemId() == R.id.open) {
			// Pops the whole back stack, then reopens SkyEraserActivity with the open-any action;
			// SINGLE_TOP delivers this to an existing top instance rather than stacking a new one.
			Activity activity = getActivity();
			getActivity().getSupportFragmentManager().popBackStackImmediate(null,
					android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Intent intent = new Intent(activity, SkyEraserActivity.class);
			intent.setAction("action_open_any");
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The old mask bitmap is recycled before being replaced. The DrawingView's release mask and
	 * photo are then stored in PhotoData, and the view's own mask reference is cleared with
	 * setReleaseMask(null).
	 */
	private void storeMask() {
		if (getSkyEraserDataHolder().getPhotoData().mask != null) {
			getSkyEraserDataHolder().getPhotoData().mask.recycle();
			getSkyEraserDataHolder().getPhotoData().mask = null;
		}
		getSkyEraserDataHolder().getPhotoData().mask = myDrawingView.getReleaseMask();
		getSkyEraserDataHolder().getPhotoData().photo = myDrawingView.getPhoto();
		myDrawingView.setReleaseMask(null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment would not receive onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	/**
	 * Attaches both callbacks together; exitColorKillMode detaches only the UI one.
	 */
	private void setCallbacks() {
		myDrawingView.setColorKillerCallback(myColoKillerCallback);
		myDrawingView.setColorKillerUiCallback(myColorKillUICallback);
	}

	/**
	 * Frees the DrawingView's resources and resets the scene id, so showScene on the next view
	 * does not skip the first scene as already shown.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		myDrawingView.recycle();
		myDrawingView = null;
		myColorKiller = null;
		myCurentSceneId = -1;
	}

	/**
	 * myToastSection is found here, before onViewCreated and the tutorial use it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
		initBase(view);
		myToastSection = (ViewGroup) view.findViewById(R.id.toast_section);
		return view;
	}

	/**
	 * Shared click handling for tool buttons. The highlight moves to the clicked button only when
	 * changeButtonsById returns true, and ids a subclass does not recognise also return true and
	 * so move it.
	 */
	private abstract class DrawingModeController implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (changeButtonsById(v.getId())) {
				myBottomBarViewHolder.unSelectAll();
				myBottomBarViewHolder.setSelected(v.getId());
			}
		}

		/**
		 * Select buttons on click if return value is  true.
		 *
		 * @param id tool button id
		 */
		protected abstract boolean changeButtonsById(int id);
	}

	/**
	 * Pen, eraser and smart eraser only change the brush. The yellow pen switches to the
	 * yellow-marker scene, after which the base onClick selects that id on the freshly built
	 * holder. The magic wand returns false because updateColorKillModeButton manages its
	 * highlight.
	 */
	private class DefaultDrawingModeController extends DrawingModeController {

		@Override
		protected boolean changeButtonsById(int id) {
			boolean buttonsChanged = true;
			if (id == R.id.penButton) {
				myDrawingView.setBrushType(DrawingView.BrushType.PEN);
			} else if (id == R.id.eraserButton) {
				myDrawingView.setBrushType(DrawingView.BrushType.ERASER);
			} else if (id == R.id.smartEraserButton) {
				myDrawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
			} else if (id == R.id.yellowPenButton) {
				showScene(SCENE_YELLOW_MARKER);
			} else if (id == R.id.magicWandMode) {
				buttonsChanged = false;
				onSwitchColorKillMode();
			}
			return buttonsChanged;
		}
	}

	/**
	 * Pen and eraser start area killing or area erasing only when a pixel has been selected;
	 * otherwise the controller leaves for the eraser scene. For example, tapping the pen with no
	 * pixel selected exits to the eraser scene, and the base onClick then highlights the pen in
	 * the new bar.
	 */
	private class YellowMarkerModeController extends DrawingModeController {

		@Override
		protected boolean changeButtonsById(int id) {
			boolean buttonsChanged = true;
			if (id == R.id.penButton) {
				if (myDrawingView.isPixelSelected()) {
					onStartColorKillArea();
				} else {
					exitMode();
				}
			} else if (id == R.id.eraserButton) {
				if (myDrawingView.isPixelSelected()) {
					myDrawingView.startColorKillAreaEraser();
				} else {
					exitMode();
				}
			} else if (id == R.id.yellowPenButton) {
				resumeColorKill();
			} else if (id == R.id.magicWandMode) {
				buttonsChanged = false;
				onSwitchColorKillMode();
			} else if (id == R.id.closeSeekBar) {
				exitMode();
			}
			return buttonsChanged;
		}

		private void exitMode() {
			exitColorKillMode();
			showScene(SCENE_ERASER);

		}
	}

	/**
	 * The photo is stored by PhotoManager under PREVIEW_TAG, and the same tag goes into the intent
	 * so PreviewActivity can retrieve it along with the horizon level.
	 */
	private void toPreviewActivity() throws NavigationException, IOException {
		int horizonLevel = getSkyEraserDataHolder().getPhotoData().landscapeInfo.getHorizonLevel();
		Intent intent = PreviewActivity.newIntent(getActivity(), horizonLevel, PREVIEW_TAG);
		PhotoManager.keepBitmap(getActivity(), myDrawingView.getReleasePhoto(), PREVIEW_TAG);
		startActivity(intent);

	}

	@TargetApi(12)
	private boolean previewBitmapChanged() {
		Bitmap bitmap = myPreviewBitmap.get();
		Bitmap photo = myDrawingView.getReleasePhoto();
		if (bitmap == null || bitmap != photo || oldBitmapGenId != photo.getGenerationId()) {
			oldBitmapGenId = photo.getGenerationId();
			myPreviewBitmap = new WeakReference<Bitmap>(photo);
			return true;
		}
		return false;
	}


	/**
	 * Toggles between modes 1 and 2, and any other value becomes 1: for example 2 becomes 1, while
	 * 1 and 0 become 2 and 1 respectively.
	 */
	private void onSwitchColorKillMode() {
		int colorKillerMode = myDrawingView.getColorKillerMode() == 1 ? 2 : 1;
		myDrawingView.setColorKillerMode(colorKillerMode);
		updateColorKillModeButton();
	}

	/**
	 * The magic wand button is highlighted exactly when mode 1 is active.
	 */
	private void updateColorKillModeButton() {
		if (myDrawingView.getColorKillerMode() == 1) {
			myBottomBarViewHolder.setSelected(R.id.magicWandMode);
		} else {
			myBottomBarViewHolder.setUnSelected(R.id.magicWandMode);
		}
	}

	/**
	 * The title is refreshed because getTitle depends on the DrawingView state that
	 * startColorKillArea changes.
	 */
	private void onStartColorKillArea() {
		myDrawingView.startColorKillArea();
		setActionBarTitle();

	}

	private boolean isInPixelKillerMode() {
		return myDrawingView.getState() == DrawingView.State.COLOR_KILL_PIXEL;
	}

	private void showThresholdValues() {
		Toast.makeText(getActivity(), String.format("H: %2f S: %2f V: %2f", myColorKiller.getHue(),
				myColorKiller.getSaturation(), myColorKiller.getValue()), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hue and value pickers pass their integers unchanged, while saturation is scaled to a
	 * fraction; for example, 45 becomes 0.45f.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		int pickerId = picker.getId();
		if (pickerId == R.id.hue) {
			myColorKiller.setHue(newVal);
		} else if (pickerId == R.id.saturation) {
			myColorKiller.setSaturation((float) newVal / 100);
		} else if (pickerId == R.id.value) {
			myColorKiller.setValue(newVal);
		}
	}

	/**
	 * The UI callback is detached first, so any callback raised while committing or disabling does
	 * not reach this fragment's scene switching. A selected pixel is committed before the mode is
	 * disabled.
	 */
	private void exitColorKillMode() {
		myDrawingView.setColorKillerUiCallback(null);
		if (myDrawingView.isPixelSelected()) {
			myDrawingView.commitColorKill();
		}
		myDrawingView.disableColorKillerMode();
		hideToast();
		hideAdditionalBottomBar();
	}

	/**
	 * Does nothing without an activity or when the bar is not visible. The bar stays visible while
	 * the animation plays and becomes GONE at its end. The button whose id is stored in the bar's
	 * tag is deselected, and the edit listener is registered again.
	 */
	private void hideAdditionalBottomBar() {
		FragmentActivity activity = getActivity();
		if (activity == null || myAdditionalBottomBar.getVisibility() != View.VISIBLE) {
			return;
		}
		Animation upBottomAnimation = AnimationUtils.loadAnimation(activity, R.anim.up_bottom_animation);
		upBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				myAdditionalBottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				myAdditionalBottomBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		myAdditionalBottomBar.startAnimation(upBottomAnimation);

		Object tagId = myAdditionalBottomBar.getTag(R.id.bottom_bar_item_id);
		if (tagId instanceof Integer) {
			Integer selectedButtonId = (Integer) tagId;
			View selectedView = myBottomBarView.findViewById((selectedButtonId).intValue());
			if (selectedView != null) {
				selectedView.setSelected(false);
			}
		}
		myDrawingView.setOnEditEventListener(this);
	}

	/**
	 * During the blue tutorial step, the action button jumps to the final step first. It then
	 * advances the flow by scene: yellow marker goes to results with area killing started, and
	 * results goes to the eraser scene after exiting colour-kill mode.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_button) {
			if (myTutorialManager.isTutorialRunning(BLUE_MARKER_TUTORIAL)){
				showRedTutorialFinalStep();

			}
			if (myCurentSceneId == SCENE_YELLOW_MARKER) {
				onStartColorKillArea();
				showScene(SCENE_YELLOW_MARKER_RESULTS);
			} else if (myCurentSceneId == SCENE_YELLOW_MARKER_RESULTS) {
				exitColorKillMode();
				showScene(SCENE_ERASER);
			}
		}
	}

	private void showAdditionalBottomBar() {
		FragmentActivity activity = getActivity();
		if (activity == null || myAdditionalBottomBar.getVisibility() == View.VISIBLE) {
			return;
		}
		Animation upBottomAnimation = AnimationUtils.loadAnimation(activity, R.anim.radar_botton_up_animation);
		upBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				myAdditionalBottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				myAdditionalBottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		myAdditionalBottomBar.startAnimation(upBottomAnimation);
		myDrawingView.setOnEditEventListener(this);
	}

	/**
	 * "Select" is shown only in the pixel-selection state; area killing and every other state
	 * share the same title.
	 */
	@Override
	protected String getTitle() {
		return myDrawingView.getState() == DrawingView.State.COLOR_KILL_AREA ? RsLocale.get(
				"Erase the sky") : myDrawingView.getState() == DrawingView.State.COLOR_KILL_PIXEL ? RsLocale.get(
				"Select") : RsLocale.get("Erase the sky");
	}

	/**
	 * One-shot: the listener removes itself after the first edit and is registered again when the
	 * additional bottom bar is hidden.
	 */
	@Override
	public void onDrawingEdit() {
		myDrawingView.setOnEditEventListener(null);
	}

	private class NavigationException extends Exception {
		public NavigationException(String s) {
			super(s);
		}
	}

}

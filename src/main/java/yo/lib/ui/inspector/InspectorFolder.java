package yo.lib.ui.inspector;

import rs.lib.DeviceProfile;
import rs.lib.controls.IPressable;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.RsMotionEvent;

import yo.lib.ui.TemperatureIndicator;

/**
 * Folds the inspector: closed, it shows the temperature indicator alone at its right side; open,
 * the full inspector over its width. The morphing phase (0 closed, 1 open) blends the two: the
 * indicator fades out as the inspector fades in, and the height goes from the one to the other.
 * A tap on it (not a drag) dispatches onAction; opening and closing are left to its owner.
 */
public class InspectorFolder extends RsSkinnedContainer {
	public Signal onAction = new Signal();

	/**
	 * Shows the folder pressed.
	 */
	public IPressable skin;

	private Inspector myFullView;
	private TemperatureIndicator myCompactView;
	private boolean myIsOpen = false;
	private boolean myIsManualMorph = false;
	private float myMorphingPhase = 0;
	private float myStageHorizontalMargin = 0;
	private boolean myIsTracking = false;
	private float myDownX;
	private float myDownY;

	private EventListener onFolderMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsMotionEvent e = (RsMotionEvent) event;
			if (e.isDown()) {
				myIsTracking = true;
				myDownX = e.getX();
				myDownY = e.getY();
				setPressed(true);
			}
			else if (e.isMove()) {
				if (!myIsTracking) return;
				float dx = e.getX() - myDownX;
				float dy = e.getY() - myDownY;
				// a drag is no tap
				if (Math.sqrt(dx * dx + dy * dy) > DeviceProfile.dragThreshold) cancelPress();
				else setPressed(isHit());
			}
			else if (e.isUp()) {
				boolean action = myIsTracking && isHit();
				cancelPress();
				if (action) onAction.dispatch((Object) InspectorFolder.this);
			}
		}
	};

	public InspectorFolder(Inspector fullView, TemperatureIndicator compactView) {
		super(new RsControl());
		myFullView = fullView;
		myCompactView = compactView;
		skin = (IPressable) getDefaultSkin();
		name = "inspectorFolder";
	}

	@Override
	protected void doInit() {
		getContent().addChild(myFullView);
		getContent().addChild(myCompactView);
		onMotion.add(onFolderMotion);
		reflectPhase();
	}

	@Override
	protected void doDispose() {
		onMotion.remove(onFolderMotion);
	}

	public Inspector getFullView() {
		return myFullView;
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	/**
	 * Outside of a manual morph the folder shows the state at once.
	 */
	public void setOpen(boolean value) {
		if (myIsOpen == value) return;
		myIsOpen = value;
		if (!myIsManualMorph) setMorphingPhase(value ? 1 : 0);
	}

	public void startManualMorph(boolean isExpanding) {
		myIsManualMorph = true;
		cancelPress();
	}

	/**
	 * The folder settles in its open state.
	 */
	public void finishManualMorph() {
		myIsManualMorph = false;
		setMorphingPhase(myIsOpen ? 1 : 0);
	}

	public void setMorphingPhase(float phase) {
		if (myMorphingPhase == phase) return;
		myMorphingPhase = phase;
		reflectPhase();
	}

	public void cancelPress() {
		myIsTracking = false;
		setPressed(false);
	}

	/**
	 * The screen turned: the views lay out anew for its width.
	 */
	public void wasRotated() {
		myFullView.invalidate();
		myCompactView.invalidate();
		invalidate();
	}

	public void setStageHorizontalMargin(int value) {
		if (myStageHorizontalMargin == value) return;
		myStageHorizontalMargin = value;
		myFullView.setStageHorizontalMargin(value);
		invalidate();
	}

	/**
	 * Closed, only the temperature indicator takes touches.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		if (myMorphingPhase == 0) {
			float left = myCompactView.getX();
			return x > left && x < left + myCompactView.getWidth() && y > 0 && y < myCompactView.getHeight();
		}
		return super.hitTest(x, y);
	}

	private void reflectPhase() {
		myFullView.setVisible(myMorphingPhase > 0);
		myFullView.setAlpha(myMorphingPhase);
		myCompactView.setVisible(myMorphingPhase < 1);
		myCompactView.setAlpha(1 - myMorphingPhase);
		invalidate();
	}

	@Override
	protected void doLayout() {
		float width = myExplicitWidth;
		myFullView.setWidth(width);
		myFullView.validate();
		myCompactView.validate();
		if (Float.isNaN(width)) width = Math.max(myFullView.getWidth(), myCompactView.getWidth() + myStageHorizontalMargin);
		myFullView.setX(0);
		myFullView.setY(0);
		myCompactView.setX(width - myStageHorizontalMargin - myCompactView.getWidth());
		myCompactView.setY(0);
		float closedHeight = myCompactView.getHeight();
		float height = closedHeight + (myFullView.getHeight() - closedHeight) * myMorphingPhase;
		getContent().setSize(width, height);
		getContent().validate();
		setLayoutSize(width, height);
	}
}

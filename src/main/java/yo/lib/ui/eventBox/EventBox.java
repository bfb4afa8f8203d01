/*
 * Shows a centred label for Halloween or Valentine's Day when the moment's day is such a notable
 * date; otherwise the label is hidden and the box lays out with zero height. Unlike the other HUD
 * labels, this one is built and initialised in the constructor from the given stage's theme, and
 * update runs at once. The moment listener then refreshes it on full or day changes until
 * doDispose removes it. The layout width is the explicit width, or the stage width when none is
 * set.
 */
package yo.lib.ui.eventBox;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlas;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * A line across the bottom of the stage that tells the notable date of the moment's day
 * (Halloween, Valentine's Day), with the date's image from the UI atlas when it has one. On other
 * days it is empty and takes no height.
 */
public class EventBox extends RsControl {
	private static final int NOTABLE_DATE_HALLOWEEN = 1;
	private static final int NOTABLE_DATE_VALENTINE = 2;

	private Stage myStage;
	private TextureAtlas myAtlas;
	private MomentModel myMomentModel;
	private RsButton myLabel;
	private String myEventId;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
			if (delta.all || delta.day) update();
		}
	};

	public EventBox(Stage stage, TextureAtlas atlas, MomentModel momentModel) {
		myStage = stage;
		myAtlas = atlas;
		myMomentModel = momentModel;
		name = "eventBox";
		myLabel = new RsButton();
		myLabel.setAlphaSchemeId("alpha");
		myLabel.setColorSchemeId("color");
		myLabel.setEnabled(false);
		myLabel.setInteractive(false);
		myLabel.fontStyle = stage.getUiManager().theme.getMediumFontStyle();
		myLabel.init();
		addChild(myLabel);
		myMomentModel.onChange.add(onMomentModelChange);
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	private void update() {
		String eventId = null;
		// Without a date the id stays null and the label is hidden.
		if (myMomentModel.day.getDate() != null) {
			// Halloween is checked first, so it wins if a day matches both.
			if (myMomentModel.day.isNotableDate(NOTABLE_DATE_HALLOWEEN)) eventId = "halloween";
			else if (myMomentModel.day.isNotableDate(NOTABLE_DATE_VALENTINE)) eventId = "valentine";
		}
		// A repeated update for the same event skips resetting text and icon; a null id is never
		// skipped, so leaving an event day always hides the label.
		if (eventId != null && eventId.equals(myEventId)) return;
		myEventId = eventId;
		myLabel.setVisible(eventId != null);
		if (eventId != null) {
			// Any id other than "halloween" can only be "valentine" here, so it takes the
			// Valentine text.
			myLabel.setText(RsLocale.get("halloween".equals(eventId) ? "Happy Halloween!" : "Happy Valentine's Day!"));
			// The icon is the atlas image named by the event id.
			myLabel.setDefaultIcon(myAtlas.createImage(eventId));
		}
		invalidate();
	}

	@Override
	protected void doLayout() {
		// A NaN explicit width means none was set, so the box spans the stage.
		float width = Float.isNaN(myExplicitWidth) ? myStage.getWidth() : myExplicitWidth;
		// Stays 0 while the label is hidden, so on ordinary days the box takes no vertical room.
		float height = 0;
		if (myLabel.isVisible()) {
			myLabel.validate();
			// Centres on whole pixels: width 720 and a 301 wide label give floor(209.5) = 209.
			myLabel.setX((float) Math.floor((width - myLabel.getWidth()) / 2));
			myLabel.setY(0);
			height = myLabel.getHeight();
		}
		setLayoutSize(width, height);
	}
}

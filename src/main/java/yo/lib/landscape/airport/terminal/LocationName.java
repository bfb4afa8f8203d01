/*
 * Shows the location's name as a text label, scaled by the vector scale and rebuilt whenever the
 * stage model reports a full or location change.
 */
package yo.lib.landscape.airport.terminal;

import rs.lib.font.FontStyle;
import rs.lib.font.TextField;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class LocationName extends LandscapePart {
	private TextField myTxt;
	
	protected void doAttach() {
		FontStyle font = myLandscape.getYoStage().mediumFontStyle;
		myTxt = new TextField(font);
		myTxt.name = "label_mc";
		
		float fontSize = font.fontSize; 
		float defaultFontSize = 18;
		// Makes the medium font render like an 18-unit font at the vector scale; e.g. vector scale
		// 2 with a 36-unit font gives scale 1.
		float scale = getVectorScale()*defaultFontSize/fontSize;
		myTxt.setFiltering(1);
		myTxt.setScaleX(scale);
		myTxt.setScaleY(scale);
		getContentDob().addChild(myTxt);

		update();
	}
	
	protected void doDispose() {
		
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.momentModelDelta != null && delta.momentModelDelta.location != null) {
			update();
		} else if (delta.light) {
			updateLight();
		}
	}
	

	private void update() {
		if (myTxt == null) return;
		
		String name = stageModel.getLocation().getInfo().getName();
		if (name == null) name = "";

		float vectorScale = getVectorScale();
		
		myTxt.setText(name);
		// Centres the label on x 403 and puts its bottom at y 70, both times the vector scale,
		// using the scaled size.
		myTxt.setX(vectorScale*403 - myTxt.getWidth()*myTxt.getScaleX()/2 );
		myTxt.setY(vectorScale*70 - myTxt.getHeight()*myTxt.getScaleY());
		
		updateLight();
	}
	
	private void updateLight() {
	}
}

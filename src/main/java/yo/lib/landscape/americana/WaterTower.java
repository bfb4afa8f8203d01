/*
 * Shows a water tower with a garland and the location name painted on it. The constructor adds a
 * garland child at distance 1200 with style 4. doAttach finds the body and snow children and adds
 * a black text field. update lays the name out in one or two lines, picks a size from the widest
 * line and centers the text, then updateLight tints the body, the text and the snow at distance
 * 1200, with the text at 0.4 alpha.
 */
package yo.lib.landscape.americana;

import java.util.ArrayList;
import java.util.List;

import rs.lib.color.CtvUtil;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;

public class WaterTower extends LandscapePart {
	private static final float TEXT_ALPHA = 0.4f;
	private DisplayObject myBody;
	private DisplayObject mySnow;
	private float[] colorVector = CtvUtil.createVector();
	private TextField myTxt;

	public WaterTower() {
		super("waterTower");
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(1200);
		garland.setStyle(4);
		garland.frameFraction = 0.5f;
		add(garland);
	}

	@Override
	protected void doAttach() {
		myBody = getContentDob().getChildByName("body");
		mySnow = getContentDob().getChildByName("snow");
		FontStyle style = getLandscape().getYoStage().mediumFontStyle;
		myTxt = new TextField(style);
		myTxt.name = "label";
		myTxt.setColor(0x000000);
		myTxt.setFiltering(1);
		getContentDob().addChild(myTxt);
		update();
	}

	@Override
	protected void doDetach() {
		getContentDob().removeChild(myTxt);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) update();
		else if (delta.light) updateLight();
	}

	private void update() {
		String label = stageModel.getLocation().getInfo().getName();
		if (label == null) label = "";
		myTxt.setText(label);
		float baseFontSize = myTxt.style.fontSize;
		float vectorScale = getLandscape().getVectorScale();
		// Maps the style's base font size to 12 units times vectorScale.
		float scale = 12f * vectorScale / baseFontSize;
		myTxt.setText(label);
		myTxt.setScaleX(scale);
		myTxt.setScaleY(scale);
		int fontSize = 14;
		int textWidth = (int)(myTxt.getWidth() * scale);
		List<String> lines = new ArrayList<String>();
		// Only the first space splits the name, and the space is dropped: a three-word name gives
		// one word, then the other two. Failing that, the first hyphen splits it and stays at the
		// end of line one.
		int gap = label.indexOf(" ");
		if (gap != -1) {
			String line0 = label.substring(0, gap);
			String line1 = label.substring(gap + 1);
			lines.add(line0);
			lines.add(line1);
		}
		else {
			gap = label.indexOf("-");
			if (gap != -1) {
				String line0 = label.substring(0, gap + 1);
				String line1 = label.substring(gap + 1);
				lines.add(line0);
				lines.add(line1);
			}
			else {
				// Names with no space or hyphen are cut in half only when too wide. textWidth
				// already includes scale.
				if (textWidth > vectorScale * 62) {
					// Half the length, rounded down: a 9-letter name splits into 4 and 5 letters.
					int gap2 = (int)(label.length() / 2f);
					String line0 = label.substring(0, gap2);
					String line1 = label.substring(gap2);
					lines.add(line0);
					lines.add(line1);
				}
				else {
					lines.add(label);
				}
			}
		}
		label = "";
		textWidth = 0;
		// Rebuilds label with newline separators while measuring each line alone, so textWidth
		// ends as the width of the widest line.
		for (int i = 0, n = lines.size(); i < n; i++) {
			if (i != 0) label = label + "\n";
			String line = lines.get(i);
			myTxt.setText(line);
			int width = (int)(myTxt.getWidth() * scale);
			if (width > textWidth) textWidth = width;
			label = label + line;
		}
		// The checks run in order, so a later match wins: over 36 gives 12, over 50 gives 10, over
		// 120 gives 4, and otherwise over 60 gives 8. A width of 55 times vectorScale ends at 10.
		if (textWidth > vectorScale * 36) {
			fontSize = 12;
		}
		if (textWidth > vectorScale * 50) {
			fontSize = 10;
		}
		if (textWidth > vectorScale * 120) {
			fontSize = 4;
		}
		else if (textWidth > vectorScale * 60) {
			fontSize = 8;
		}
		// A fontSize of 14 keeps the measured scale; 8 gives 8/14 of it.
		float textScale = fontSize * scale / 14f;
		myTxt.setScaleX(textScale);
		myTxt.setScaleY(textScale);
		float centerX = 40 * getLandscape().getVectorScale();
		float centerY = 43 * getLandscape().getVectorScale();
		myTxt.setText(label);
		// Centers the text on (40, 43) times vectorScale, using the final multi-line size
		// multiplied by textScale.
		myTxt.setX(centerX - textScale * myTxt.getWidth() / 2);
		myTxt.setY(centerY - textScale * myTxt.getHeight() / 2);
		updateLight();
	}

	private void updateLight() {
		float[] ctv = colorVector;
		stageModel.findColorTransform(ctv, 1200);
		myBody.setColorTransform(ctv);
		myTxt.setColorTransform(ctv);
		myTxt.setAlpha(TEXT_ALPHA);
		if (mySnow != null) {
			// The snow lookup reuses the same colorVector after the body and the text have been
			// given it.
			stageModel.findColorTransform(ctv, 1200, "snow");
			mySnow.setColorTransform(ctv);
		}
	}
}

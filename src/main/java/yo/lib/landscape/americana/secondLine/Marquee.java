/*
 * Draws a film title on the cinema's marquee sign. attach finds the day and night backgrounds in
 * the given container and adds a scaled, centred text field. updateLight then shows one background
 * and tints it. attach must run before updateLight or detach, since both use the fields it stores.
 */
package yo.lib.landscape.americana.secondLine;

import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

public class Marquee {
	
	private Cinema myHost;
	private DisplayObjectContainer myContainer;
	private TextField myTxt;
	private DisplayObject myBackground;
	private DisplayObject myBackgroundNight;

	public Marquee(Cinema host) {
		myHost = host;
	}
	
	public void attach(DisplayObjectContainer matqueeCon, MoviePoster mp) {
		myContainer = matqueeCon;
		myBackground = (DisplayObject)matqueeCon.getChildByName("background");
		myBackgroundNight = (DisplayObject)matqueeCon.getChildByName("background_night");

		FontStyle fs = myHost.getLandscape().getYoStage().mediumFontStyle;
		myTxt = new TextField(fs);
		float fontSize = fs.fontSize;
		float vscale = myHost.getVectorScale();
		// Scales the medium font so the text renders at 12 vector units. Letter spacing is divided
		// by this scale because the field is scaled afterwards. The text is centred in a 160 by 20
		// unit area using its scaled size.
		float fontScale = 12 * vscale / fontSize;
		myTxt.setFiltering(1);
		myTxt.setScaleX(fontScale);
		myTxt.setScaleY(fontScale);
		myTxt.setColor(0x555555);
		myTxt.setLetterSpacing(2.5f * vscale / fontScale);
		myContainer.addChild(myTxt);
		String txt = mp.title.toUpperCase();
		myTxt.setText(txt);
		myTxt.setX(160 * vscale / 2 - myTxt.getWidth() * fontScale / 2);
		myTxt.setY(20 * vscale / 2 - myTxt.getHeight() * fontScale / 2);
	}

	public void detach() {
		myContainer.removeChild(myTxt);
	}

	public void updateLight(float[] day, float[] night, boolean isGlobal) {
		myBackground.setVisible(!isGlobal);
		myBackgroundNight.setVisible(isGlobal);
		if (isGlobal) {
			myBackgroundNight.setColorTransform(night);
		} else {
			myBackground.setColorTransform(day);
		}
		myTxt.setColorTransform(day);
	}

}

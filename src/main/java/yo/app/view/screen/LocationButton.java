/*
 * A skinned container for the header location button that holds its arrow, search icon and text
 * and reports the left padding of its layout.
 */
package yo.app.view.screen;

import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.font.TextField;
import rs.lib.pixi.Sprite;

public class LocationButton extends RsSkinnedContainer {
	public Sprite geoLocationIcon;
	public Sprite searchIcon;
	public TextField txt;

	public LocationButton(RsFlowContainer foreground) {
		super(foreground);
	}
	
	/**
	 * Assumes the content is an RsFlowContainer with a HorizontalLayout; the float padding is
	 * truncated to int.
	 */
	public int getPaddingLeft() {
		return (int)((HorizontalLayout)((RsFlowContainer)getContent()).getLayout()).getPaddingLeft();
	}

}

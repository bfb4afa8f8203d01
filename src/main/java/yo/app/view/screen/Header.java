/*
 * Lays out a header bar: an optional start button at the leading edge, a row of end buttons
 * (landscape and overflow by default) at the trailing edge, and a title that fills the width left
 * between them. Layout mirrors for right-to-left locales through a sign of -1. Each child gets the
 * header's height and is vertically centred or top-aligned. A background skin, if set, is
 * stretched over the whole header beneath the other children.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;

public class Header extends RsControl {
	private DisplayObject myBackgroundSkin;
	public RsButton landscapeButton;
	public RsButton overflowButton;
	public FontStyle fontStyle;
	public RsButton[] endButtons;
	private RsControl myTitle;
	private RsButton startButton;
	public float sideGap = 0;
	
	public Header() {
		RsButton b = new RsButton();
		b.name = "yo-transparent-button";
		landscapeButton = b;
		addChild(b);
		b = new RsButton();
		b.name = "yo-transparent-button";
		overflowButton = b;
		addChild(b);
		endButtons = new RsButton[]{landscapeButton, overflowButton};
	}

	@Override
	protected void doInit() {
		
	}
	
	/**
	 * Needs the stage for the DPI scale, so layout is skipped until the header is attached.
	 */
	@Override
	protected void doLayout() {
		if(stage == null) return;
		boolean isRtl = RsLocale.rtl;
		float dpiScale = stage.getUiManager().dpiScale;
		
		DisplayObject skin = myBackgroundSkin;
		if(skin != null) {
			skin.setX(0);
			skin.setY(0);
			DisplayUtil.hackSetSize(skin, (float)getWidth(), (float)getHeight());
		}
		float width = getWidth();
		float height = getHeight();
		float sign = isRtl ? -1 : 1;
		int x = (int)(isRtl ? width - this.sideGap : Math.floor(this.sideGap));
		RsControl pi = startButton;
		if(pi != null && pi.isVisible()) {
			pi.validate();
			pi.setHeight(height);
			pi.setX(x);
			pi.setY((float)Math.floor(getHeight() / 2 - pi.getHeight() / 2));
			x += pi.getWidth() * sign;
		}
		int titleW = 0;
		int titleX = isRtl ? (int)getWidth() : 0;
		int buttonsX = (int)(isRtl ? 0 : getWidth());
		int gap = (int)(0 * dpiScale);
		int n = endButtons.length;
		// Iterates from the last end button, so the last one sits at the outer edge. Left to right
		// with width 1000 and two 100-wide buttons, the overflow button goes at 900, the landscape
		// button at 800, and buttonsX ends at 800. Hidden buttons take no space.
		for (int i = 0; i < n; i++) {
			RsControl control = endButtons[n - 1 - i];
			if(control == null || !control.isVisible()) continue;
			control.validate();
			control.setHeight(height);
			
			if (!isRtl) {
				buttonsX -= control.getWidth();
			}
			
			control.setX(buttonsX);
			if(isRtl) buttonsX += control.getWidth();
			buttonsX -= gap * sign;
			
			control.setY(0);
		}
		RsControl title = myTitle;
		if(title != null) {
			title.validate();
			// The title spans from its start edge to where the end buttons stopped; in the example
			// above that is |800 - 0| = 800.
			titleW = Math.abs(buttonsX - titleX);
			title.setWidth(titleW);
			float titleTextW;
			if(title instanceof LocationButton) {
				LocationButton lb = (LocationButton)title;
				TextField txt = lb.txt;
				
				// The text width is the title width minus the left padding, the search icon and,
				// when the button is visible, the geo-location icon plus 16 DPI-scaled pixels. For
				// example, 800 - 20 - 40 - (30 + 16*2) = 678.
				titleTextW = titleW - lb.getPaddingLeft();
				if (lb.searchIcon != null) {
					titleTextW -= lb.searchIcon.getWidth();
				}
				
				if (lb.isVisible()) {
					titleTextW -= (lb.geoLocationIcon.getWidth() + 16 * dpiScale);
				}
				 
				txt.setMaxWidth(titleTextW);
			}
			title.setHeight(height);
			title.validate();
			title.setX(titleX);
			title.setY((float)Math.floor(getHeight() / 2 - title.getHeight() / 2));
		}
	}
	
	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		if(startButton != null) {
			startButton.setInteractive(value);
		}
		int n = endButtons.length;
		for (int i = 0; i < n; i++) {
			endButtons[i].setInteractive(value);
		}
	}
	
	/**
	 * The skin is inserted at index 0 so it draws under the buttons and title; a previous skin is
	 * removed first.
	 */
	public void setBackgroundSkin(DisplayObject sprite) {
		if(myBackgroundSkin != null) removeChild(myBackgroundSkin);
		myBackgroundSkin = sprite;
		addChildAt(sprite, 0);
		invalidate();
	}
	
	/**
	 * The title can be set only once; a second call logs a severe message and leaves the first
	 * title in place.
	 */
	public void setTitle(RsControl value) {
		if(myTitle != null) {
			D.severe("title is already added");
			return;
		}
		myTitle = value;
		addChild(value);
		invalidate();
	}
	
	public RsControl getTitle() {
		return myTitle;
	}
}

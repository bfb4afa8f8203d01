package yo.lib.town.house.window;

import rs.lib.pixi.DisplayObjectContainer;

/**
 * What shows behind a lit window: a container of the window's size in its night layer. The
 * window passes on attach, detach and play, and offers its taps (handleWindowTap). Unless
 * myInvalidateOnContentVisible is off, a box starts its content over when it shows again.
 */
public abstract class WindowBox extends DisplayObjectContainer {
	protected Window myWindow;
	protected boolean myIsPlay = false;
	protected boolean myInvalidateOnContentVisible = true;

	private float myWidth = 0;
	private float myHeight = 0;

	public WindowBox(Window window) {
		myWindow = window;
		name = "windowBox";
	}

	@Override
	protected void doDispose() {
		detach();
		super.doDispose();
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	/**
	 * Passed on every time, so that content a detach stopped starts again on the next attach.
	 */
	public void setPlay(boolean value) {
		myIsPlay = value;
		doContentPlay(value);
	}

	@Override
	public void setVisible(boolean value) {
		boolean shows = value && !isVisible();
		super.setVisible(value);
		if (shows && myInvalidateOnContentVisible) {
			detach();
			attach();
		}
	}

	protected abstract void doContentPlay(boolean value);

	public abstract void attach();

	public abstract void detach();

	/**
	 * Offered a tap on the window (isNight: its light is off); true takes it, so the light stays.
	 */
	public abstract boolean handleWindowTap(boolean isNight);
}

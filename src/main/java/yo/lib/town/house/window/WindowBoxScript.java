package yo.lib.town.house.window;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.script.Script;
import rs.lib.time.Ticker;

/**
 * A scene in a window box: its figure (mc) shows in the box from start to finish, moving between
 * left and right, on the box's ticker while the script plays.
 */
public class WindowBoxScript extends Script {
	public float left = 0;
	public float right = 0;

	protected WindowBox myBox;
	protected DisplayObject myMc;

	private Ticker myTicker;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myIsRunning && myIsPlay) doTick(myTicker.lastDeltaMs);
		}
	};

	public WindowBoxScript(WindowBox box) {
		myBox = box;
	}

	public void setTicker(Ticker ticker) {
		myTicker = ticker;
	}

	public void setMc(DisplayObject mc) {
		myMc = mc;
	}

	@Override
	protected void doStart() {
		myBox.addChild(myMc);
		myTicker.onTick.add(onTick);
	}

	@Override
	protected void doFinish() {
		myTicker.onTick.remove(onTick);
		myMc.dispose();
		myMc = null;
	}

	protected void doTick(float deltaMs) {
	}

	/**
	 * Alpha of the figure at x: it fades in and out over the outer quarters of the box, which
	 * hides it at the window's sides.
	 */
	protected float findEdgeAlpha(float x) {
		float fade = (right - left) / 4;
		if (fade <= 0) return 1;
		return Math.max(0, Math.min(1, Math.min(x - left, right - x) / fade));
	}
}

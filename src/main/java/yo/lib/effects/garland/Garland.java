package yo.lib.effects.garland;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.monitors.NewYearMonitor;

/**
 * A string of light bulbs: every child of the garland's container is a bulb, coloured in turn
 * from the palette of the style. By day the bulbs are coloured glass. At night they blink: each
 * cycle of period ms a bulb is lit from the start of its cycle until offPhase of it has passed,
 * and each next bulb's cycle is shifted by frameFraction of a cycle (0.5 makes neighbours
 * alternate). A lit bulb shows its "glow" child, when it has one, at the glow alpha. With a
 * New Year monitor the garland shows only while the monitor wants garlands.
 */
public class Garland {
	/**
	 * Bulb colours by style: 1 many colours, 2 warm white, 3 cold white and blue, 4 red, gold
	 * and green.
	 */
	private static final int[][] STYLE_COLORS = new int[][] {
		{ 0xff3b3b, 0x3bdc4a, 0x3b7bff, 0xffd23b, 0xff5ad2 },
		{ 0xfff1c0, 0xffe39a },
		{ 0xe8f4ff, 0x7cb8ff },
		{ 0xff3030, 0xffcc33, 0x30d050 }
	};
	/**
	 * Brightness of an unlit bulb at night and of the glass by day.
	 */
	private static final float NIGHT_OFF_LEVEL = 0.25f;
	private static final float DAY_LEVEL = 0.7f;

	/**
	 * Length of one blink cycle, ms.
	 */
	public float period = 1000;
	/**
	 * Part of the cycle (0..1) after which a bulb goes off until the next cycle.
	 */
	public float offPhase = 0.5f;
	/**
	 * Shift of the cycle from one bulb to the next, a part of the cycle.
	 */
	public float frameFraction = 0;

	private DisplayObjectContainer myContainer;
	private Ticker myTicker;
	private NewYearMonitor myMonitor;
	private int myStyle = 1;
	private float myGlowAlpha = 1;
	private boolean myIsPlay = false;
	private boolean myIsNight = false;
	private boolean myIsTicking = false;
	private float myTimeMs = 0;
	private float[] myAirCt = CtvUtil.createVector();
	private float[] myTempCt = CtvUtil.createVector();
	/**
	 * Per bulb whether it was lit at the last redraw, so a tick recolours only the bulbs that
	 * switched.
	 */
	private boolean[] myLit;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myTimeMs += myTicker.lastDeltaMs;
			if (period > 0) myTimeMs %= period;
			updateBulbs(false);
		}
	};

	private EventListener onGarlandsVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateVisibility();
		}
	};

	public Garland(DisplayObjectContainer container, Ticker ticker) {
		myContainer = container;
		myTicker = ticker;
		myLit = new boolean[container.children.size()];
	}

	public void dispose() {
		setTicking(false);
		if (myMonitor != null) {
			myMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
			myMonitor = null;
		}
		myContainer = null;
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		if (myMonitor == monitor) return;
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myMonitor = monitor;
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		updateVisibility();
	}

	public void setStyle(int style) {
		if (style < 1 || style > STYLE_COLORS.length) {
			throw new IllegalArgumentException("Unknown garland style, style=" + style);
		}
		myStyle = style;
		updateBulbs(true);
	}

	public int getStyle() {
		return myStyle;
	}

	public void setGlowAlpha(float value) {
		myGlowAlpha = value;
		updateBulbs(true);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		updateTicking();
	}

	/**
	 * airCt is the transform of a light at the garland's distance.
	 */
	public void updateLight(float[] airCt, boolean isNight) {
		CtvUtil.copy(airCt, myAirCt);
		myIsNight = isNight;
		updateTicking();
		updateBulbs(true);
	}

	/**
	 * Whether the bulb (its index in the container) is lit now.
	 */
	public boolean isBulbLit(int index) {
		if (!myIsNight) return false;
		if (period <= 0) return true;
		float phase = (myTimeMs / period + index * frameFraction) % 1;
		return phase < offPhase;
	}

	private void updateVisibility() {
		if (myContainer == null) return;
		myContainer.setVisible(myMonitor == null || myMonitor.toShowGarlands());
		updateTicking();
	}

	private void updateTicking() {
		setTicking(myContainer != null && myIsPlay && myIsNight && myContainer.isVisible());
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) myTicker.onTick.add(onTick);
		else myTicker.onTick.remove(onTick);
	}

	private void updateBulbs(boolean all) {
		if (myContainer == null) return;
		int[] colors = STYLE_COLORS[myStyle - 1];
		int n = myContainer.children.size();
		if (myLit.length != n) {
			myLit = new boolean[n];
			all = true;
		}
		for (int i = 0; i < n; i++) {
			boolean lit = isBulbLit(i);
			if (!all && lit == myLit[i]) continue;
			myLit[i] = lit;
			updateBulb(myContainer.getChildAt(i), colors[i % colors.length], lit);
		}
	}

	private void updateBulb(DisplayObject bulb, int color, boolean lit) {
		float[] ct = myTempCt;
		CtvUtil.colorLightTransform(ct, color);
		float level = myIsNight ? (lit ? 1 : NIGHT_OFF_LEVEL) : DAY_LEVEL;
		ct[0] *= level;
		ct[1] *= level;
		ct[2] *= level;
		CtvUtil.concatTransforms(ct, myAirCt, ct);
		DisplayObject glow = null;
		if (bulb instanceof DisplayObjectContainer) {
			glow = ((DisplayObjectContainer) bulb).getChildByName("glow");
		}
		if (glow == null) {
			bulb.setColorTransform(ct);
			return;
		}
		// A bulb with a glow keeps the glow out of the bulb's own tint.
		DisplayObject body = ((DisplayObjectContainer) bulb).getChildByName("bulb");
		if (body != null) body.setColorTransform(ct);
		glow.setVisible(lit);
		if (lit) {
			CtvUtil.colorLightTransform(ct, color);
			CtvUtil.concatTransforms(ct, myAirCt, ct);
			glow.setColorTransform(ct);
			glow.setAlpha(myGlowAlpha);
		}
	}
}

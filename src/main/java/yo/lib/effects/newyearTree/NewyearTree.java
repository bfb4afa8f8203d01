/*
 * Drives a holiday tree built from named display children: background, branches, day and night
 * stars, two layers of balls and a garland. At construction each ball gets a random color and a
 * Garland is created. After that, updateLight runs whenever the container is added to the stage or
 * the stage light changes. updateLight recolors every part for the current distance, shows the
 * night star and listens for taps only when it is dark for humans. A tap toggles the star and
 * plays a switch sound. dispose() removes the listeners and clears myLandscape, which turns later
 * updateLight calls into no-ops.
 */
package yo.lib.effects.newyearTree;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTree {
	
	/**
	 * Palette for ball colors. Each ball draws one entry at random.
	 */
	private static final int[] COLORS = new int[] {
		0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902,
		0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff,
	};
	
	private EventListener onAdded = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Recolors on attach so the tree matches the current light as soon as it is shown.
			updateLight();
		}
	};
	
	private EventListener onRemoved = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			if(delta.all || delta.light) updateLight();
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		@Override
		public void handle(RsMotionEvent e) {
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};

	/**
	 * Set to null by dispose(). updateLight checks it to skip work after disposal.
	 */
	private Landscape myLandscape;
	/**
	 * Distance passed to the stage model's color lookups. It is set by the owning part after
	 * construction.
	 */
	public float distance = Float.NaN;
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	/**
	 * Tracks whether myTapListener is currently attached, so add and remove are called only on a
	 * real day/night change.
	 */
	private boolean myTapListening = false;
	private Point myTempPoint = new Point();
	/**
	 * Whether the night star is lit. Taps toggle it, but it only shows at night.
	 */
	private boolean myIsStarOn = true;
	private Garland myGarland;

	private float[] ct = CtvUtil.createVector();
	private float[] ct2 = CtvUtil.createVector();
	private float[] airCt = CtvUtil.createVector();

	private TapListener myTapListener = new TapListener();


	public NewyearTree(Landscape landscape, DisplayObjectContainer c) {
		myLandscape = landscape;
		myContainer = c;
		myContainer.name = "newyearTree";
		
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsBack");

		updateBallColors();
		
		DisplayObjectContainer garlandOb = (DisplayObjectContainer)myContainer.getChildByName("garland");
		myGarland = new Garland(garlandOb, landscape.getStageModel().ticker);
		myGarland.setNewYearMonitor(landscape.getStageModel().newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		
		landscape.getStageModel().onChange.add(onStageModelChange);
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
		
		myContainer.setInteractive(false);
	}

	public void dispose() {
		if(myTapListening) {
			myTapListener.remove();
			myTapListening = false;
			myTapListener = null;
		}
		myGarland.dispose();
		myGarland = null;
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape = null;
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}
	
	private void updateLight() {
		if(myLandscape == null) return;
	
		boolean isNight = myLandscape.getStageModel().light.isDarkForHuman();
		
		// Taps are accepted only at night. The listener is attached or removed only when the night
		// state flips, so repeated light updates never add it twice.
		if(myTapListening != isNight) {
			myTapListening = isNight;
			if(isNight) {
				myTapListener.add(myContainer, onTap);
			}
			else {
				myTapListener.remove();
			}
		}
		
		myLandscape.getStageModel().findColorTransform(airCt, distance, "light");
		myLandscape.getStageModel().findColorTransform(ct, distance, "ground");
		
		// Branches and balls use the ground transform by day.
		float[] ct3 = ct;
		
		// At night they use a fixed light color combined with the air-light transform instead of
		// the ground one.
		if(isNight) {
			CtvUtil.colorLightTransform(ct2, 0x707070);
			CtvUtil.concatTransforms(ct2, airCt, ct2);
			ct3 = ct2;
		}
	
		myBackgroundOb.setColorTransform(ct); 
		myBranchesOb.setColorTransform(ct3);
		myStarDayOb.setColorTransform(ct);

		// The night star needs both darkness and the toggle. Hiding it by day also means it keeps
		// its last color until it is shown again.
		boolean isStarVisible = isNight && myIsStarOn;
		myStarNightOb.setVisible(isStarVisible);
		if(isStarVisible) myStarNightOb.setColorTransform(airCt);

		myBallsFrontContainer.setColorTransform(ct3); 
		myBallsBackContainer.setColorTransform(ct3); 

		if(myGarland == null) D.severeStackTrace("myGarland is null");
		myGarland.updateLight(airCt, isNight);
	}

	private void makeTapSound() {
		Landscape ls = myLandscape;
		RsSoundPool sp = ls.getYoStage().getSoundPool();
		if(sp == null) return;
	
		RsSoundPool.Sound sound = sp.requestSound("yolib/" + "light_switch_1");
		// Only x is reset, and the container origin is mapped through global coordinates into
		// landscape coordinates to find where the tree sits horizontally.
		myTempPoint.x = 0;
		Point p = DisplayUtil.localToGlobal(myContainer, myTempPoint);
		p = DisplayUtil.globalToLocal(ls, p);
		float x = p.x;
		float panFactor = x / myLandscape.getWidth();
		// Same mapping as for the pan elsewhere: x at 0 gives -1, at the landscape width gives 1,
		// and the result is clamped below.
		float pan = panFactor * 2 - 1;
	
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, 0.2f));
		sound.start();
	}

	private void updateBallColors() {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}
	
	private void updateBallColorsInContainer(
			DisplayObjectContainer c) 
	{
		// Each child is cast to a container. Children without a "color" child are skipped.
		int n = c.children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject ball = c.getChildAt(i);
			DisplayObject colorOb = ((DisplayObjectContainer)ball).getChildByName("color");
			if(colorOb == null) continue;
			float[] ct = colorOb.requestColorTransform();
			// Math.random() is below 1, so the index ranges over 0 to COLORS.length - 1 and never
			// overruns.
			int color = COLORS[(int)(COLORS.length * Math.random())];
			CtvUtil.colorLightTransform(ct, color);
			colorOb.applyColorTransform();
		}
	}

	public void setPlay(boolean isPlaying) {
		myGarland.setPlay(isPlaying);
	}
	
	public DisplayObjectContainer getContainer() {
		return myContainer;
	}

}

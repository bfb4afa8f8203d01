package yo.lib.stage.sky.space;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Sprite;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.sky.ClassicSky;
import yo.lib.stage.sky.model.SkyModel;

/**
 * The glare of the sun over the landscape: a glow at the sun's place, drawn above the land, as
 * bright as the share of the sun's disc that the landscape lets through and the clouds leave. It
 * follows the sky and the landscape's scroll, tilt and size.
 */
public class SunGlowBox extends DisplayObjectContainer {
	/**
	 * Radius of the sun's disc in pixels, sampled against the land.
	 */
	private static final float SUN_RADIUS = 12;

	private YoStage myStage;
	private Sprite myGlow;
	private Landscape myLandscape;
	private Point myTempPoint = new Point();

	private EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onLandscapeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			setLandscape(myStage.getLandscape());
			update();
		}
	};

	public SunGlowBox(YoStage stage) {
		myStage = stage;
		name = "sunGlowBox";
	}

	public void init() {
		myGlow = myStage.getCoreTextures().skyAtlasTask.getAtlas().createImage("sunGlow");
		myGlow.name = "glow";
		myGlow.setVisible(false);
		addChild(myGlow);
		myStage.getStageModel().getSkyModel().onChange.add(onChange);
		myStage.onLandscapeChange.add(onLandscapeChange);
		setLandscape(myStage.getLandscape());
		update();
	}

	@Override
	protected void doDispose() {
		if (myGlow != null) {
			myStage.getStageModel().getSkyModel().onChange.remove(onChange);
			myStage.onLandscapeChange.remove(onLandscapeChange);
			setLandscape(null);
		}
		super.doDispose();
	}

	private void setLandscape(Landscape landscape) {
		if (myLandscape == landscape) return;
		if (myLandscape != null) {
			myLandscape.onParallaxChange.remove(onChange);
			myLandscape.onResize.remove(onChange);
		}
		myLandscape = landscape;
		if (myLandscape != null) {
			myLandscape.onParallaxChange.add(onChange);
			myLandscape.onResize.add(onChange);
		}
	}

	private void update() {
		if (myGlow == null) return;
		myGlow.setVisible(false);
		if (myLandscape == null || myLandscape.getHost() == null || !myLandscape.getLand().isAttached()) return;
		if (myStage.getStageModel() == null) return;
		SkyModel skyModel = myStage.getStageModel().getSkyModel();
		ClassicSky sky = myStage.getClassicSky();
		Point p = sky.findSunGlobalPoint(myTempPoint);
		if (p == null) return;
		float level = myLandscape.getSunShineThroughLevel(p.x, p.y, SUN_RADIUS);
		float alpha = level * (1 - skyModel.getCloudCover());
		if (alpha <= 0) return;
		DisplayUtil.globalToLocal(this, p, p);
		myGlow.setX(p.x - myGlow.getWidth() / 2);
		myGlow.setY(p.y - myGlow.getHeight() / 2);
		myGlow.setAlpha(alpha);
		myGlow.setVisible(true);
	}
}

package yo.lib.stage.sky;

import java.util.Random;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageCoreTextures;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Draws the stage's sky from its SkyModel: a gradient from the zenith colour down to the horizon
 * colour, the stars, the moon, the sun and a cloud layer as dense as the cloud cover, lit by the
 * ambient light and drifting with the wind while the stage plays. One sky serves every landscape
 * of a stage; a landscape shows it through a ClassicSkyLandscapePart. The textures come from the
 * stage's core textures, so init() runs after they are loaded.
 */
public class ClassicSky extends DisplayObjectContainer {
	private static final int STAR_COUNT = 40;
	private static final int CLOUD_COUNT = 4;
	/**
	 * Sky units per millisecond for a wind of 1 m/s.
	 */
	private static final float CLOUD_SPEED = 0.002f;

	private YoStage myStage;
	private SkyModel myModel;
	private DisplayObjectContainer myBody;
	private Quad myBackground;
	private DisplayObjectContainer myStars;
	private Sprite mySun;
	private Sprite myMoon;
	private DisplayObjectContainer myClouds;
	private float myCloudShift = 0;
	private boolean myIsInitialized = false;

	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModel stageModel = myStage.getStageModel();
			if (!stageModel.isPlay() || myModel.getCloudCover() == 0) return;
			myCloudShift += stageModel.getWindSpeed2d() * CLOUD_SPEED * stageModel.ticker.lastDeltaMs;
			layoutClouds();
		}
	};

	public ClassicSky(YoStage stage, SkyModel model) {
		myStage = stage;
		myModel = model;
		name = "classicSky";
		myBody = new DisplayObjectContainer();
		myBody.name = "body";
		addChild(myBody);
		myBackground = new Quad();
		myBackground.name = "background";
		myBody.addChild(myBackground);
	}

	public void init() {
		if (myIsInitialized) return;
		myIsInitialized = true;
		YoStageCoreTextures textures = myStage.getCoreTextures();
		TextureAtlas atlas = textures.skyAtlasTask.getAtlas();

		myStars = new DisplayObjectContainer();
		myStars.name = "stars";
		Random random = new Random(1);
		Texture starTexture = new Texture(textures.starTextureTask.getTexture());
		for (int i = 0; i < STAR_COUNT; i++) {
			Sprite star = new Sprite(starTexture);
			// spread over the unit square, laid out to the sky's size
			star.data = new Point(random.nextFloat(), random.nextFloat() * 0.8f);
			myStars.addChild(star);
		}
		myBody.addChild(myStars);

		myMoon = atlas.createImage("moon");
		myMoon.name = "moon";
		myBody.addChild(myMoon);

		mySun = atlas.createImage("sun");
		mySun.name = "sun";
		myBody.addChild(mySun);

		myClouds = new DisplayObjectContainer();
		myClouds.name = "clouds";
		Texture cloudTexture = new Texture(textures.overcastTextureTask.getTexture());
		for (int i = 0; i < CLOUD_COUNT; i++) {
			myClouds.addChild(new Sprite(cloudTexture));
		}
		myBody.addChild(myClouds);

		myModel.onChange.add(onSkyChange);
		myStage.getStageModel().ticker.onTick.add(onTick);
		update();
	}

	@Override
	protected void doDispose() {
		if (myIsInitialized) {
			myModel.onChange.remove(onSkyChange);
			myStage.getStageModel().ticker.onTick.remove(onTick);
		}
		super.doDispose();
	}

	/**
	 * The sun's centre in global coordinates, written to out; null while the sun is hidden or the
	 * sky is not shown.
	 */
	public Point findSunGlobalPoint(Point out) {
		if (!myIsInitialized || stage == null || !mySun.isVisible()) return null;
		out.x = mySun.getWidth() / 2;
		out.y = mySun.getHeight() / 2;
		mySun.localToParent(out, out);
		return DisplayUtil.localToGlobal(myBody, out, out);
	}

	private void update() {
		float width = myModel.getWidth();
		float height = myModel.getHeight();
		myBody.setX(myModel.getX());
		myBody.setY(myModel.getY());
		myBody.setScaleX(myModel.getScale());
		myBody.setScaleY(myModel.getScale());

		myBackground.setSize(width, height);
		myBackground.setVertexColor(0, myModel.getTopColor());
		myBackground.setVertexColor(1, myModel.getTopColor());
		myBackground.setVertexColor(2, myModel.getBottomColor());
		myBackground.setVertexColor(3, myModel.getBottomColor());

		if (!myIsInitialized) return;

		float starsAlpha = myModel.getStarsAlpha();
		myStars.setVisible(starsAlpha > 0);
		myStars.setAlpha(starsAlpha);
		int n = myStars.children.size();
		for (int i = 0; i < n; i++) {
			Sprite star = (Sprite) myStars.getChildAt(i);
			Point p = (Point) star.data;
			star.setX(p.x * width);
			star.setY(p.y * height);
		}

		placeAtCenter(myMoon, myModel.getMoonPoint());
		placeAtCenter(mySun, myModel.getSunPoint());

		float cover = myModel.getCloudCover();
		myClouds.setVisible(cover > 0);
		myClouds.setAlpha(cover);
		myClouds.setColorLight(myStage.getStageModel().light.getAmbientLightColor());
		layoutClouds();
	}

	private void placeAtCenter(Sprite sprite, Point p) {
		sprite.setVisible(p != null);
		if (p == null) return;
		sprite.setX(p.x - sprite.getWidth() / 2);
		sprite.setY(p.y - sprite.getHeight() / 2);
	}

	/**
	 * The cloud sprites share the upper half of the sky side by side, shifted by the drift and
	 * wrapped around its width.
	 */
	private void layoutClouds() {
		float width = myModel.getWidth();
		float cloudWidth = width / CLOUD_COUNT;
		float shift = myCloudShift % width;
		if (shift < 0) shift += width;
		int n = myClouds.children.size();
		for (int i = 0; i < n; i++) {
			Sprite cloud = (Sprite) myClouds.getChildAt(i);
			cloud.setSize(cloudWidth * 1.5f, myModel.getHeight() / 2);
			float x = (i * cloudWidth + shift) % width;
			cloud.setX(x - cloudWidth * 0.25f);
		}
	}
}

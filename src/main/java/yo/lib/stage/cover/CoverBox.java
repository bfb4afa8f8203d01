package yo.lib.stage.cover;

import java.util.Random;

import rs.lib.display.RsBox;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.util.RsUtil;

import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageCoreTextures;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

/**
 * What covers the landscape from the viewer: falling rain or snow, as dense as the
 * precipitation, and the mist over landscapes that want it, as thick as the air is hazy. The
 * stage gives it the visible part of the landscape (setBounds2); the drops fall and drift with
 * the wind while the stage plays.
 */
public class CoverBox extends RsBox {
	/**
	 * Drops at full intensity.
	 */
	private static final int MAX_DROP_COUNT = 80;
	/**
	 * Fall speeds in pixels per millisecond.
	 */
	private static final float RAIN_SPEED = 1.2f;
	private static final float SNOW_SPEED = 0.08f;
	/**
	 * Drift in pixels per millisecond for a wind of 1 m/s.
	 */
	private static final float WIND_DRIFT = 0.01f;

	private YoStage myStage;
	private Quad myMist;
	private DisplayObjectContainer myDrops;
	private String myMode;
	private Random myRandom = new Random();

	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModel model = myStage.getStageModel();
			if (!isContentPlay() || myMode == null) return;
			moveDrops(model.ticker.lastDeltaMs, model.getWindSpeed2d());
		}
	};

	public CoverBox(YoStage stage) {
		myStage = stage;
		name = "coverBox";
		myMist = new Quad();
		myMist.name = "mist";
		addChild(myMist);
		myDrops = new DisplayObjectContainer();
		myDrops.name = "precipitation";
		addChild(myDrops);
		myStage.getStageModel().getSkyModel().onChange.add(onSkyChange);
		myStage.getStageModel().ticker.onTick.add(onTick);
		update();
	}

	@Override
	protected void doDispose() {
		myStage.getStageModel().getSkyModel().onChange.remove(onSkyChange);
		myStage.getStageModel().ticker.onTick.remove(onTick);
		super.doDispose();
	}

	public void setBounds2(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	private boolean isContentPlay() {
		return myIsContentPlay && myStage.getStageModel().isPlay();
	}

	@Override
	protected void doLayout() {
		myMist.setSize(myWidth, myHeight);
		scatterDrops();
	}

	private void update() {
		YoStageModel model = myStage.getStageModel();
		SkyModel sky = model.getSkyModel();

		ILandscapeModel landscape = model.getLandscapeModel();
		float mist = landscape != null && landscape.wantMist() ? sky.getCloudCover() * 0.3f + sky.getPrecipitationIntensity() * 0.3f : 0;
		myMist.setVisible(mist > 0);
		myMist.setColor(model.light.getAmbientLightColor());
		myMist.setAlpha(mist);

		String mode = sky.getPrecipitationMode();
		int count = mode == null ? 0 : Math.round(MAX_DROP_COUNT * sky.getPrecipitationIntensity());
		if (!RsUtil.equal(mode, myMode) || count != myDrops.children.size()) {
			myMode = mode;
			while (myDrops.children.size() != 0) {
				myDrops.getChildAt(0).dispose();
			}
			if (mode != null) {
				YoStageCoreTextures textures = myStage.getCoreTextures();
				BaseTexture bt = ("snow".equals(mode) ? textures.snowTextureTask : textures.rainTextureTask).getTexture();
				Texture texture = new Texture(bt);
				for (int i = 0; i < count; i++) {
					myDrops.addChild(new Sprite(texture));
				}
			}
			scatterDrops();
		}
		myDrops.setColorLight(model.light.getAmbientLightColor());
	}

	private void scatterDrops() {
		int n = myDrops.children.size();
		for (int i = 0; i < n; i++) {
			Sprite drop = (Sprite) myDrops.getChildAt(i);
			drop.setX(myRandom.nextFloat() * myWidth);
			drop.setY(myRandom.nextFloat() * myHeight);
		}
	}

	private void moveDrops(float ms, float windSpeed) {
		float dy = ("snow".equals(myMode) ? SNOW_SPEED : RAIN_SPEED) * ms;
		float dx = windSpeed * WIND_DRIFT * ms;
		int n = myDrops.children.size();
		for (int i = 0; i < n; i++) {
			Sprite drop = (Sprite) myDrops.getChildAt(i);
			float y = drop.getY() + dy;
			float x = drop.getX() + dx;
			// a drop that leaves the box comes back in at the top
			if (y > myHeight) {
				y -= myHeight + drop.getHeight();
				x = myRandom.nextFloat() * myWidth;
			}
			if (myWidth > 0) {
				x = ((x % myWidth) + myWidth) % myWidth;
			}
			drop.setX(x);
			drop.setY(y);
		}
	}
}

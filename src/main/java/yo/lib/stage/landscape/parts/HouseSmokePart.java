/*
 * Emits puffs of smoke from a point of the parent's content while the landscape plays. Each tick
 * adds a puff every 600 ms, and every puff lives 4 s. Over its life a puff grows from 30% to the
 * full size, rises, drifts with the wind and fades out. The puffs live in a container that attach
 * creates in the parent's content and detach disposes.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Smoke from a chimney at a point of the parent's content: puffs rise, grow up to the greatest
 * size (pixels), drift with the wind and fade, while the landscape plays. The puffs take the
 * light of the parent's distance.
 */
public class HouseSmokePart extends LandscapePart {
	private static final float PUFF_INTERVAL_MS = 600;
	private static final float PUFF_LIFE_MS = 4000;
	/**
	 * Rise in pixels per millisecond, and drift per millisecond for a wind of 1 m/s.
	 */
	private static final float RISE_SPEED = 0.01f;
	private static final float WIND_DRIFT = 0.004f;

	private float myMaxSizePx;
	private float myX = 0;
	private float myY = 0;
	private DisplayObjectContainer myContainer;
	private ArrayList<Sprite> myPuffs = new ArrayList<Sprite>();
	/**
	 * Starting at the full interval makes the first tick emit a puff at once.
	 */
	private float mySincePuffMs = PUFF_INTERVAL_MS;
	private boolean myIsTicking = false;
	private float[] myCt = new float[8];

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick(stageModel.ticker.lastDeltaMs);
		}
	};

	public HouseSmokePart(float maxSizePx) {
		myMaxSizePx = maxSizePx;
	}

	/**
	 * Where the smoke leaves the chimney, in the parent's content coordinates.
	 */
	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
		if (myContainer != null) {
			myContainer.setX(x);
			myContainer.setY(y);
		}
	}

	@Override
	protected void doAttach() {
		myContainer = new DisplayObjectContainer();
		myContainer.name = "smoke";
		myContainer.setX(myX);
		myContainer.setY(myY);
		myParent.getContentDob().addChild(myContainer);
		updateLight();
		setTicking(isPlay());
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		// The list is emptied along with the container, so no sprite of the disposed container is
		// ticked again.
		myPuffs.clear();
		myContainer.dispose();
		myContainer = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play can change before attach; ticking then would add puffs to a container that does not
		// exist yet.
		if (myContainer != null) setTicking(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void updateLight() {
		// The puffs take the colour for the parent's distance; the part has none of its own.
		stageModel.findColorTransform(myCt, myParent.getDistance());
		myContainer.setColorTransform(myCt);
	}

	private void tick(float ms) {
		mySincePuffMs += ms;
		if (mySincePuffMs >= PUFF_INTERVAL_MS) {
			mySincePuffMs = 0;
			addPuff();
		}
		float drift = stageModel.getWindSpeed2d() * WIND_DRIFT * ms;
		// Walking backwards lets expired puffs be removed without skipping the next one.
		for (int i = myPuffs.size() - 1; i >= 0; i--) {
			Sprite puff = myPuffs.get(i);
			// A puff's age in ms is kept in its data field, set to 0 when the puff is made.
			float age = (Float) puff.data + ms;
			puff.data = age;
			if (age >= PUFF_LIFE_MS) {
				myPuffs.remove(i);
				puff.dispose();
				continue;
			}
			// At age 2000 ms, k = 0.5, so size = 0.65 * max and alpha = 0.3. Over a full life a
			// puff rises 0.01 * 4000 = 40 px.
			float k = age / PUFF_LIFE_MS;
			float size = myMaxSizePx * (0.3f + 0.7f * k);
			puff.setSize(size, size);
			puff.setX(puff.getX() + drift);
			puff.setY(puff.getY() - RISE_SPEED * ms);
			puff.setAlpha(0.6f * (1 - k));
		}
	}

	private void addPuff() {
		TextureAtlas atlas = getLandscape().getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas();
		Sprite puff = atlas.createImage("smoke");
		puff.data = 0f;
		float size = myMaxSizePx * 0.3f;
		puff.setSize(size, size);
		// The new puff is centred on the chimney point, with its bottom edge on that point.
		puff.setX(-size / 2);
		puff.setY(-size);
		myContainer.addChild(puff);
		myPuffs.add(puff);
	}
}

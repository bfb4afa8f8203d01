/*
 * Tints a landscape sprite for aerial perspective by giving its far edge and near edge different
 * color transforms from the stage model, so the tint blends across the sprite. It recomputes on
 * attach and whenever light changes. In winter it uses the snow color set instead of the ground
 * one when snowInWinter is on.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class AirCoveredPart extends LandscapePart {
	private float myFrontDistance = 0.0f;
	private float myBackDistance = 0.0f;
	
	public String orientation = "vertical";
	public boolean snowInWinter = false;

	public AirCoveredPart(String name, float frontDistance, float backDistance) {
		super(name);
		// The part's own distance is the back distance.
		setDistance(backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}

	@Override
	protected void doAttach () {
		if (getDob() != null) {
			update();
		}
	}

	@Override
	protected void doDetach () {

	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			update();
		}
	}

	private void update() {
		DisplayObject dob = getDob();
		if ((dob instanceof Sprite) == false) D.severe("unexpected dob type");
		Sprite sprite = (Sprite)dob;
		if (sprite == null) {
			D.severe("dob instanceof not Image, dob=" + getDob());
			if (getDob() != null) {
				D.severe("dob name=" + getDob().name);
			}
			return;
		}
		String seasonId = getLandscapeHost().getStageModel().getDay().getSeasonId();
		String aerialDistance = "ground";
		if (snowInWinter && RsUtil.equal(seasonId, SeasonMap.SEASON_WINTER)) {
			aerialDistance = "snow";
		}
		
		// One shared per-thread buffer holds both transforms, so the back values are written to
		// the vertices before the second findColorTransform overwrites it.
		float[] ct = Stage.getThreadInstance().v;
		stageModel.findColorTransform(ct, myBackDistance, aerialDistance);
		// Vertical orientation puts the back tint on vertices 0 and 1 and the front tint on 2 and
		// 3; horizontal orientation pairs 0 with 3 and 1 with 2.
		if (RsUtil.equal(orientation, "vertical")) {
			sprite.setVertexColorTransform(0, ct);
			sprite.setVertexColorTransform(1, ct);
		}else {
			sprite.setVertexColorTransform(0, ct);
			sprite.setVertexColorTransform(3, ct);
		}
		stageModel.findColorTransform(ct, myFrontDistance, aerialDistance);
		if (RsUtil.equal(orientation, "vertical")) {
			sprite.setVertexColorTransform(2, ct);
			sprite.setVertexColorTransform(3, ct);
		} else {
			sprite.setVertexColorTransform(1, ct);
			sprite.setVertexColorTransform(2, ct);
		}

	}
}

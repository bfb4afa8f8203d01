/*
 * Adds two pumpkins and a street death controller to the street scene while the day reports
 * notable date 1, and removes them when it stops. myHaveContent is compared on attach and on every
 * day or full delta, so content is added or removed only when the answer changes. The part casts
 * its landscape to AmericanaLandscape and reads streetLife, so it must sit inside that landscape.
 */
package yo.lib.landscape.americana;

import java.util.ArrayList;

import rs.lib.Projector2d;
import rs.lib.util.RandomUtil;

import yo.lib.effects.halloween.Pumpkin;
import yo.lib.effects.halloween.StreetDeathController;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.model.YoStageModelDelta;

public class AmericanaHalloweenPart extends LandscapePart {
	private ArrayList<Pumpkin> myPumpkins;
	private StreetDeathController myDeathController;
	private boolean myHaveContent = false;
	
	@Override
	protected void doAttach() {
		updateContent();
	}
	
	@Override
	protected void doDetach() {
		// Clearing the flag first lets a later attach add the content again.
		if (myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updateContent();
	}
	
	private void updateContent() {
		boolean have = myLandscape.getStageModel().getDay().isNotableDate(1);
		// Repeated day deltas with the same answer do nothing, so pumpkins are never added twice.
		if (myHaveContent != have) {
			myHaveContent = have;
			if (have) {
				addContent();
			} else removeContent();
		}
	}
	
	private void addContent() {
		if (myPumpkins == null) {
			myPumpkins = new ArrayList<Pumpkin>();
		}
		
		Pumpkin pumpkin;

		pumpkin = createPumpkin();
		pumpkin.setScreenX(441*getVectorScale());
		// Random tilt of -10 to 10 degrees, converted to radians.
		pumpkin.setRotation((float)(Math.PI*RandomUtil.range2(-10f, 10f)/180));
		// Depth comes from the street projector by reversing a screen y, so the pumpkin lands on
		// that row at any vector scale.
		pumpkin.setZ(pumpkin.getProjector().getZForScreenY(1132*getVectorScale()));
		pumpkin.setScale(0.6f);
		addPumpkin(pumpkin);
		
		pumpkin = createPumpkin();
		pumpkin.setScreenX(856*getVectorScale());
		pumpkin.setRotation((float)(Math.PI*RandomUtil.range2(-10f, 10f)/180));
		pumpkin.setZ(pumpkin.getProjector().getZForScreenY(1125*getVectorScale()));
		pumpkin.setScale(0.5f);
		addPumpkin(pumpkin);
		
		AmericanaLandscape landscape = (AmericanaLandscape)getLandscape();
		// The controller receives the street life and this part's content container.
		myDeathController = new StreetDeathController(landscape.streetLife, getContentDob());
		myDeathController.vectorPoints = new LandscapePoint[] {
				LandscapePoint.xyz(540, 300, 1034),
				LandscapePoint.xz(640, 1146),
				LandscapePoint.xz(315, 1127),
				LandscapePoint.xz(384, 1047),
				LandscapePoint.xz(590, 1105)
		};
		myDeathController.start();
	}
	
	private void removeContent() {
		// Only reached after addContent has run, so the list and controller exist.
		int size = myPumpkins.size();
		for (int i = 0; i < size; i++) {
			Pumpkin pumpkin = myPumpkins.get(i);
			pumpkin.dispose();
		}
		myPumpkins.clear();
		
		myDeathController.dispose();
		myDeathController = null;
	}
	
	private void addPumpkin(Pumpkin pumpkin) {
		getContentDob().addChild(pumpkin);
		myPumpkins.add(pumpkin);
	}
	
	private Pumpkin createPumpkin() {
		AmericanaLandscape landscape = (AmericanaLandscape)getLandscape();
		Projector2d projector = landscape.streetLife.projector;
		Pumpkin pumpkin = new Pumpkin(getLandscape());
		pumpkin.setZOrderUpdateEnabled(true);
		pumpkin.setProjector(projector);
		return pumpkin;
	}
}

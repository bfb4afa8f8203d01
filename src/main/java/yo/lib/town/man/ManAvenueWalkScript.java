package yo.lib.town.man;

import dragonBones.Armature;

import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.street.Avenue;

/**
 * Walks a man along an avenue to the target depth, away (direction 3) or nearer (direction 4), his
 * x following the avenue. He shows his back or his front, or his profile with profileProjection.
 */
public class ManAvenueWalkScript extends ManScript {
	public boolean checkTargetOnTick = false;

	private Avenue myAvenue;
	private float myTargetZ = Float.NaN;
	private float myTargetX = Float.NaN;

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		myAvenue = avenue;
	}

	public void setTargetZ(float value) {
		myTargetZ = value;
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

	@Override
	protected void doStart() {
		String name = myMan.profileProjection ? ArmatureBody.PROFILE
				: myMan.getDirection() == 3 ? ArmatureBody.BACK : ArmatureBody.FRONT;
		Armature armature = myMan.getBody().selectArmature(name);
		armature.getAnimation().gotoAndPlay(ArmatureBody.WALK_ANIMATION);
		myMan.updateZSpeed();
	}

	@Override
	protected void doTick(float deltaMs) {
		float z = myMan.getZ();
		float sign = myTargetZ > z ? 1 : -1;
		z += sign * Math.abs(myMan.zSpeed) * deltaMs / 1000;
		boolean reached = (z - myTargetZ) * sign >= 0;
		if (reached) z = myTargetZ;
		myMan.setZ(z);
		myMan.setScreenX(reached && !Float.isNaN(myTargetX) ? myTargetX : myAvenue.getXForZ(z, myMan.getDirection()));
		if (reached && checkTargetOnTick) finish();
	}
}

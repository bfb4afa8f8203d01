package yo.lib.town.street;

import dragonBones.Armature;
import dragonBones.Bone;

import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.man.Man;
import yo.lib.town.man.NewMan;
import yo.lib.town.motorbike.Harley;
import yo.lib.town.motorbike.Motorbike;

/**
 * Brings motorbikes with their drivers onto the car streets now and then, of a kind picked by
 * probabilities (by VESPA and HARLEY).
 */
public class MotorbikesController extends StreetController {
	public static final int VESPA = 0;
	public static final int HARLEY = 1;

	private static final int MAX_COUNT = 2;
	private static final String[] HIDDEN_BONES = {"ShoulderRight", "ForearmRight", "ThighRight", "LegRight"};

	public float[] probabilities = {0.7f, 0.3f};

	public MotorbikesController(StreetLife streetLife) {
		super(streetLife);
	}

	@Override
	protected float getBaseDelayMs() {
		return 25000;
	}

	@Override
	protected int getBaseCount() {
		return 1;
	}

	@Override
	public void spawn(boolean entrance) {
		if (myStreetLife.countActors(Motorbike.class) >= MAX_COUNT) return;
		Motorbike bike = (Motorbike) randomise(RandomUtil.probabilityIndex(probabilities));
		myStreetLife.getCarsController().launch(bike, entrance);
	}

	/**
	 * A new motorbike of the kind with a seated driver: a biker on a Harley, someone in a helmet on
	 * a Vespa. The driver's far-side limbs are hidden behind the bike.
	 */
	public Vehicle randomise(int kind) {
		Motorbike bike = kind == HARLEY ? new Harley(myStreetLife) : new Motorbike(myStreetLife, "VespaSymbol");
		bike.randomise();
		Man driver = myStreetLife.getMenController().getFactory().createMan("new_man");
		driver.setInteractive(false);
		driver.canBeBig = false;
		driver.canHoldUmbrella = false;
		driver.requireSit = true;
		driver.setProjector(null);
		if (kind == HARLEY) {
			driver.role = NewMan.BIKER;
		}
		else {
			driver.getManBody().helmet = true;
		}
		driver.randomise();
		Armature armature = driver.getBody().selectArmature("Sit");
		armature.getAnimation().gotoAndStop(kind == HARLEY ? Harley.DRIVER_ANIMATION : ArmatureBody.DEFAULT_ANIMATION);
		for (int i = 0; i < HIDDEN_BONES.length; i++) {
			Bone bone = armature.findBone(HIDDEN_BONES[i]);
			if (bone != null) bone.setVisible(false);
		}
		bike.selectDriver(driver);
		return bike;
	}
}

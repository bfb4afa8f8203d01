/*
 * Builds dog armatures from the factory and mirrors each one horizontally. For the profile
 * armature it tints the body bone and the twelve leg-joint bones with the dog's color. The first
 * body constructed creates a table of two styles, white and black, shared by every instance.
 * randomise draws one style to supply the color unless a color was already assigned.
 */
package yo.lib.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {

	public static final String SIT = "Sit";

	private static DogStyle[] ourStyles;

	public static final String[] ARMATURE_NAMES = { //
	PROFILE, //
	};

	private static int STYLE_COUNT = 0;

	/**
	 * Each style index takes the running count, so WHITE is 0, BLACK is 1, and STYLE_COUNT ends at
	 * 2, which sizes the table.
	 */
	private static final int WHITE = STYLE_COUNT++;

	private static final int BLACK = STYLE_COUNT++;

	/**
	 * -1 marks that no color has been chosen yet.
	 */
	public int color = -1;

	public DogBody (Dog dog, ArmatureFactory dobFactory) {
		super(dog, dobFactory);

		// The style table is created lazily, once, by whichever DogBody is constructed first.
		if (ourStyles == null) {
			ourStyles = new DogStyle[STYLE_COUNT];
			ourStyles[WHITE] = new DogStyle(0xEEEEEE);
			ourStyles[BLACK] = new DogStyle(0x303030);
		}
	}

	@Override
	public Armature buildArmature (String name) {
		Armature result = myArmatureFactory.buildArmature(name);
		DisplayObjectContainer dobc = result.getDisplay();
		// Negating scaleX flips the armature, so a scale of 1 becomes -1.
		dobc.setScaleX(dobc.getScaleX() * -1);

		// Only the profile armature gets joint tinting.
		if (name == PROFILE) {
			updateProfile(result);
		}

		return result;
	}

	private void updateProfile (Armature a) {
		updateProfileJoint(a, "BodyAll");

		updateProfileJoint(a, "L11");
		updateProfileJoint(a, "L12");
		updateProfileJoint(a, "L13");

		updateProfileJoint(a, "L21");
		updateProfileJoint(a, "L22");
		updateProfileJoint(a, "L23");

		updateProfileJoint(a, "L31");
		updateProfileJoint(a, "L32");
		updateProfileJoint(a, "L33");

		updateProfileJoint(a, "L41");
		updateProfileJoint(a, "L42");
		updateProfileJoint(a, "L43");

	}

	private void updateProfileJoint (Armature a, String name) {
		DisplayObject dob;
		// Each named bone's display is tinted through setColorLight using the current color.
		dob = (DisplayObject)a.findBone(name).getDisplay();
		dob.setColorLight(color);
	}

	private void updateStaticPose (Armature a) {
		DisplayObject dob;

		dob = (DisplayObject)a.findBone("body").getDisplay();
	}

	/**
	 * A style is drawn on every call, but the color is only taken when none was set, so the first
	 * assigned color sticks.
	 */
	public void randomise () {
		DogStyle style = (DogStyle)RandomUtil.arrayValue(ourStyles);
		if (color == -1) {
			color = style.color;
		}
	}
}

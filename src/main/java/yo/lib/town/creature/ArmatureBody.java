/*
 * Base for armature-driven creature bodies. It draws into the creature's own display container,
 * which it names "body", and keeps the armature factory for subclasses to build from. Its static
 * helpers find a named child of a built armature, then either tint it and show it or detach it.
 */
package yo.lib.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.color.HslColor;
import rs.lib.dragonBones.ArmatureContainer;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

public class ArmatureBody extends ArmatureContainer {

	public static final String PROFILE = "Profile";

	public static final String BACK = "Back";

	public static final String FRONT = "Front";

	public static final String DEFAULT_ANIMATION = "default";

	public static final String WALK_ANIMATION = "walk";

	/**
	 * UNDEF, NO and YES form a tri-state derived in sequence: -1, 0 and 1.
	 */
	public static final int UNDEF = -1;

	public static final int NO = UNDEF + 1;

	public static final int YES = NO + 1;

	public String skin = null;

	protected HslColor myTempHsl = new HslColor();

	/**
	 * The creature's container must exist before this runs. The factory goes into the inherited
	 * field that buildArmature implementations read.
	 */
	public ArmatureBody (Creature creature, ArmatureFactory dobFactory) {
		super(creature.getContainer());
		((DisplayObjectContainer)creature.getContainer()).name = "body";
		myArmatureFactory = dobFactory;
	}

	/**
	 * A missing child is ignored. When visible is true the child is left untouched, so this only
	 * ever removes.
	 */
	protected static void updateChild (boolean visible, DisplayObjectContainer parent, String name) {
		DisplayObject child = (DisplayObject)parent.getChildByName(name);

		if (child == null) return;

		if (!visible) {
			parent.removeChild(child);
		}
	}

	/**
	 * A hidden part is detached from the parent rather than made invisible, so a later call with
	 * visible true no longer finds it and does nothing.
	 */
	protected static void childWithColor (boolean visible, DisplayObjectContainer parent, String name, int color) {
		DisplayObject child = (DisplayObject)parent.getChildByName(name);

		if (child == null) return;

		if (visible) {
			child.setColor(color);
			child.setVisible(true);
		}
		else {
			parent.removeChild(child);
		}
	}

	/**
	 * Same contract as childWithColor, but the tint goes through setColorLight instead of
	 * setColor.
	 */
	protected static void childWithLight (boolean visible, DisplayObjectContainer parent, String name, int color) {
		DisplayObject child = (DisplayObject)parent.getChildByName(name);

		if (child == null) return;

		if (visible) {
			child.setColorLight(color);
			child.setVisible(true);
		}
		else {
			parent.removeChild(child);
		}
	}
}

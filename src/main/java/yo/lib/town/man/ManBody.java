package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.town.creature.ArmatureBody;

/**
 * The body of a man: the colours of his skin, hair and clothes, the hand he uses most and what it
 * does, and the umbrella (or what a man carries in the umbrella hand). Every armature built gets
 * the umbrella shown or hidden; subclasses dress the rest.
 */
public class ManBody extends ArmatureBody {
	/**
	 * The primary hand swings while walking.
	 */
	public static final int HAND_MOTION = 0;
	/**
	 * The primary hand hangs down carrying something (drawn by the HandDown bone).
	 */
	public static final int HAND_DOWN = 1;

	protected Man myMan;

	/**
	 * -1 until a hat is picked, 0 for no hat.
	 */
	public int hatIndex = -1;
	public int hatColor = 0;
	public int coatColor = 0x505050;
	public int shirtColor = 0xffffff;
	public int shoeColor = 0x202020;
	public int skinTone = 0xf1c7a0;
	public int skinColor = 0xf1c7a0;
	public int hairColor = 0x4a3020;
	public int umbrellaBackground = 0x202020;
	public boolean helmet = false;
	/**
	 * HAND_MOTION or HAND_DOWN, -1 until picked.
	 */
	public int primaryHandBehavior = -1;
	/**
	 * "Left" or "Right".
	 */
	protected String myPrimaryHandSide;

	public ManBody(Man man, ArmatureFactory factory) {
		super(man, factory);
		myMan = man;
		myPrimaryHandSide = Math.random() < 0.8 ? "Right" : "Left";
	}

	public void randomise() {
		randomiseSkin();
	}

	protected void randomiseSkin() {
		skinTone = RandomUtil.intArrayValue(ManColor.SKIN);
		skinColor = skinTone;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		if (armature != null) updateUmbrella(armature);
		return armature;
	}

	private void updateUmbrella(Armature armature) {
		boolean need = myMan.needUmbrellaHand();
		Bone umbrella = armature.findBone("Umbrella");
		Bone hand = armature.findBone("HandUmbrella");
		if (umbrella != null) umbrella.setVisible(need);
		if (hand != null) hand.setVisible(need);
		if (!need || umbrella == null || hand == null) return;
		// The umbrella hand takes the place of the hand on its side
		Bone side = armature.findBone(getUmbrellaSideHandName(armature));
		if (side != null && side != hand) side.setVisible(false);
		doUpdateUmbrellaContent(umbrella.getDisplay(), hand.getDisplay());
	}

	/**
	 * Colours the umbrella canopy; the hand holding it is dressed like the other hands.
	 */
	protected void doUpdateUmbrellaContent(DisplayObjectContainer umbrella, DisplayObjectContainer hand) {
		childWithLight(true, umbrella, "umbrella", umbrellaBackground);
	}

	/**
	 * The side of the primary hand as the armature shows it: seen from the back, left and right
	 * change places.
	 */
	protected String getPrimaryHandSide(Armature armature) {
		if (armature != null && RsUtil.equal(armature.name, BACK)) {
			return RsUtil.equal(myPrimaryHandSide, "Left") ? "Right" : "Left";
		}
		return myPrimaryHandSide;
	}

	protected String getPrimaryHandName(Armature armature) {
		return "Hand" + getPrimaryHandSide(armature);
	}

	/**
	 * The hand bone the umbrella hand replaces.
	 */
	protected String getUmbrellaSideHandName(Armature armature) {
		return getPrimaryHandName(armature);
	}

	protected void updateHelmet(DisplayObjectContainer head) {
		childWithColor(helmet, head, "helmet", hatColor);
	}
}

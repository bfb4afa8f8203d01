package yo.lib.town.cat;

import java.util.ArrayList;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import yo.lib.town.creature.ArmatureBody;

/**
 * The body of a cat: its fur colour by style, given to every bone of each armature built.
 */
public class CatBody extends ArmatureBody {
	public static final int BLACK = 0;
	public static final int GINGER = 1;
	public static final int GREY = 2;
	public static final int WHITE = 3;

	private static final int[] STYLE_COLORS = {0x262626, 0xe0893c, 0x8c8c8c, 0xf2f2f2};

	private int myStyle = -1;

	public CatBody(Cat cat, ArmatureFactory factory) {
		super(cat, factory);
	}

	public void setStyle(int style) {
		myStyle = style;
		if (myArmature != null) updateFur(myArmature);
	}

	/**
	 * Picks a style unless one is set.
	 */
	public void randomise() {
		if (myStyle == -1) setStyle((int) (Math.random() * STYLE_COLORS.length));
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		if (armature != null && myStyle != -1) updateFur(armature);
		return armature;
	}

	private void updateFur(Armature armature) {
		ArrayList<Bone> bones = armature.getBones();
		int n = bones.size();
		for (int i = 0; i < n; i++) {
			bones.get(i).getDisplay().setColorLight(STYLE_COLORS[myStyle]);
		}
	}
}

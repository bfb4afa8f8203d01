/*
 * Builds a bus whose body colours are picked at random in the constructor. When the public hippie
 * flag is set before initialisation, it also gets random decoration sprites placed on fixed plates
 * along its side. The decorations are kept in a list so that each light update can pass the car's
 * current light transform to them. The flag also switches the tap sound to its own set.
 */
package yo.lib.town.car;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.street.StreetLife;

public class Hippobus extends Car {
	private static final int BIEGE = 14997960;
	private static final int FLOWER_INDEX = 0;
	private static final int PACIFIC_INDEX = 1;
	private static final int HEART_INDEX = 2;
	/**
	 * When the body colour comes from here, the second colour is set to the same value, so the bus
	 * has one colour.
	 */
	private static final int[] DOUBLE_COLORS = {
		14930368,
		13877153,
		10013927,
		10014130
	};

	private static final int[] BODY_ONLY_COLORS = {
		5956604,
		6918590,
		10013927,
		16548994,
		15293532,
		9817449,
		16109202,
	};
	private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = {
		10542062,
		10542062,
		12632031,
		16566309,
		15778755,
		16572453,
	};
	private static final int[] HIPPIE_FLOWER_COLORS = {
		12632031,
		16775622,
		16566309,
		10542062,
		15778755,
		16771372,
		13560551,
		16777215,
		16777215,
	};

	/**
	 * Each plate gives an x, y offset, which is multiplied by 0.85 times the vector scale, and a
	 * fixed sprite scale; the fifth plate is the one that may be left empty.
	 */
	private static final HippoDecorationPlate[] DECORATION_PLATES = {
		new HippoDecorationPlate(-44, -37, 0.75f),
		new HippoDecorationPlate(-12, -35, 1f),
		new HippoDecorationPlate(19, -34, 0.65f),
		new HippoDecorationPlate(48, -41, 0.65f),
		new HippoDecorationPlate(72, -31, 0.57f),
	};
	private static final String[] DECORATION_SYMBOLS = {"HippoFlower", "HippoPacific", "HippoHeart"};
	/**
	 * Weights for DECORATION_SYMBOLS by index, so the flower is chosen far more often than the
	 * other two symbols.
	 */
	private static final float[] DECORATION_PROBABILITIES = {1f, 0.1f, 0.1f};
	private ArrayList<DisplayObject> myDecorations;
	public boolean hippie = false;

	public Hippobus(StreetLife landscape) {
		super(landscape, "HippobusSymbol");
		setIdentityWidth(183);
		addHeadlight(87, -33);
		// In 80% of buses the main colour is BIEGE and only the second colour varies; otherwise
		// both colours come from DOUBLE_COLORS.
		if (Math.random() < 0.8) {
			setColor(BIEGE);
			setColor2(RandomUtil.intArrayValue(BODY_ONLY_COLORS));
		} else {
			setColor(RandomUtil.intArrayValue(DOUBLE_COLORS));
			setColor2(getColor());
		}
		honkSoundNames = CarSound.CUTE;
	}

	protected void doInitVehicle() {
		super.doInitVehicle();
		// hippie must be set before this runs; if it is set later, no decorations are added and
		// myDecorations stays null.
		if (hippie) {
			float scale = myStreetLife.getLandscape().getVectorScale()*0.85f;
			myDecorations = new ArrayList<DisplayObject>();
			int cnt = DECORATION_PLATES.length;
			for (int i = 0; i < cnt; i++) {
				// The last plate is sometimes left empty
				if (i == 4 && Math.random() < 0.2) continue;
				HippoDecorationPlate p = DECORATION_PLATES[i];
				int index = RandomUtil.probabilityIndex(DECORATION_PROBABILITIES);
				String name = DECORATION_SYMBOLS[index];
				DisplayObject mc = myStreetLife.getActorsSpriteTree().buildDobForKey(name);
				mc.setX(p.x*scale);
				mc.setY(p.y*scale);
				mc.setScaleX(p.scale);
				mc.setScaleY(p.scale);
				// Pacific and heart symbols get a random tilt of up to plus or minus PI/3, which
				// is 60 degrees.
				if (index == PACIFIC_INDEX) {
					mc.setRotation(RandomUtil.range2(-(float)Math.PI/3f, (float)Math.PI/3f));
				} else if (index == HEART_INDEX) {
					mc.setRotation(RandomUtil.range2(-(float)Math.PI/3f, (float)Math.PI/3f));
				} else {
					int[] preferred = HIPPIE_FLOWER_COLORS;
					DisplayObjectContainer mc2 = (DisplayObjectContainer)mc;
					mc2.getChildByName("color1").setColorLight(RandomUtil.intArrayValue(PRIMARY_HIPPIE_FLOWER_COLORS));
					mc2.getChildByName("color2").setColorLight(RandomUtil.intArrayValue(preferred));
					// The alternative value, (255<<16)|(255<<8)|255, sets all three 8-bit channels
					// to 255.
					mc2.getChildByName("color3").setColorLight(Math.random()<0.5 ? RandomUtil.intArrayValue(preferred) : (255<<16)|(255<<8)|(255));
					// Flowers get a full random turn: random degrees from 0 to 360, converted to
					// radians.
					mc.setRotation((float)(360*Math.random()*Math.PI/180));
				}
				myDecorations.add(mc);
				addChild(mc);
			}
		}
	}
	
	protected void updateLight() {
		super.updateLight();
		if (myDecorations != null) {
			int cnt = myDecorations.size();
			for (int i = 0; i < cnt; i++) {
				myDecorations.get(i).setColorTransform(myLight);
			}
		}
	}
	
	protected void doTapSound() {
		if (hippie) {
			startSound("hippi-"+StringUtil.zeroPad(RandomUtil.rangeInt(1, 4)));
		} else {
			super.doTapSound();
		}
	}
}

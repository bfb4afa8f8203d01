/*
 * Picks one of seven cargo decorations by weight, a colour style that matches it, and a decoration
 * sprite placed on top of the body. The static fields initialise in declaration order. The
 * decoration ids come from a running counter, and the id-to-Decoration map is built after them, so
 * it sees the final ids and STYLES. updateLight tints the three colour parts from the chosen style
 * and lights the decoration. The tap sound depends on the decoration.
 */
package yo.lib.town.car;

import java.util.HashMap;
import java.util.Map;

import rs.lib.color.CtvUtil;
import rs.lib.color.HslColor;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.street.StreetLife;

public class Lorry extends Car {

	public static final int biegeDark = 0xc7b390;
	public static final int ice = 0xdbe3ea;
	public static final int milk = 0xf2e8cd;
	public static final int brown = 0xbf8055;
	public static final int biegeLight = 0xecd6af;
	private static final int dirtyLightOrange = 0xe38168;
	public static final int blue = 0x84b8d1;
	public static final int pink = 0xffb4bf;
	public static final int salad = 0xa4d2a8;

	private static final HslColor ourTempHsl = new HslColor();

	/**
	 * Default styles, used by decorations that are given none of their own (bread and post), and
	 * the fallback whenever a decoration's styles array is null.
	 */
	private static final LorryStyle[] STYLES = {
		new LorryStyle(biegeLight, biegeLight, blue),
		new LorryStyle(milk, biegeLight, blue),
		new LorryStyle(brown),
		new LorryStyle(milk),
		new LorryStyle(biegeDark)
	};
	
	private static final LorryStyle[] MILK_STYLES = {
		new LorryStyle(ice),
	};
	
	private static final LorryStyle[] MEAT_STYLES = {
		new LorryStyle(0xb5595e),
		new LorryStyle(biegeLight),
		new LorryStyle(biegeDark)
	};
	
	private static final LorryStyle[] PIZZA_STYLES = createPizzaStyles();
	
	private static final LorryStyle[] ICE_CREAM_STYLES = {
		new LorryStyle(milk, pink, pink),
		new LorryStyle(milk, salad, salad),
		new LorryStyle(milk, blue, blue),
	};
	
	private static final LorryStyle[] HOT_DOG_STYLES = {
		new LorryStyle(biegeDark),
	};

	/**
	 * Counter that hands out consecutive ids starting at 0; after the seven lines below it holds
	 * 7, which sizes styleProbabilities.
	 */
	private static int DECORATION_COUNT = 0;
	public static final int PIZZA = DECORATION_COUNT++;
	public static final int ICE_CREAM = DECORATION_COUNT++;
	public static final int HOT_DOG = DECORATION_COUNT++;
	public static final int BREAD = DECORATION_COUNT++;
	public static final int MILK = DECORATION_COUNT++;
	public static final int MEAT = DECORATION_COUNT++;
	public static final int POST = DECORATION_COUNT++;
	
	private static final Map<Integer, Decoration> ourDecorations = createDecorations();

	private Decoration myDecoration;
	private DisplayObject myDecorationMc;
	private LorryStyle myStyle;
	private int myDecorationId = -1;
	private int myPizzaHonkCounter = 0;
	
	public float[] styleProbabilities;
	
	public Lorry(StreetLife landscape) {
		super(landscape, "LorrySymbol");
		setIdentityWidth(160.55f);
		addHeadlight(72, -27);
		// One weight per decoration id; POST is never given a weight here, so it keeps 0 unless a
		// caller changes this public array.
		styleProbabilities = new float[DECORATION_COUNT];
		styleProbabilities[PIZZA] = 0.5f;
		styleProbabilities[ICE_CREAM] = 0.5f;
		styleProbabilities[MILK] = 0.5f;
		styleProbabilities[MEAT] = 0.5f;
		styleProbabilities[BREAD] = 0.5f;
		styleProbabilities[HOT_DOG] = 0.1f;
		honkSoundNames = new String[] {"honk-chrysler"};
	}
	

	public void randomise() {
		randomiseStyle();
		super.randomise();
	}


	public void randomiseStyle() {
		// Decoration offsets are stored unscaled and are multiplied by 0.85 times the landscape's
		// vector scale.
		float scale = 0.85f * getLandscape().getVectorScale();
		SpriteTree sprites = myStreetLife.getActorsSpriteTree();
		
		myDecorationId = RandomUtil.probabilityIndex(styleProbabilities);
		myDecoration = ourDecorations.get(myDecorationId);
		
		LorryStyle[] styles = myDecoration.styles;
		if (styles == null) styles = STYLES;
		myStyle = (LorryStyle) RandomUtil.arrayValue(styles);
		
		// The sprite key is "Lorry" plus the decoration name with its first letter upper-cased,
		// for example "iceCream" gives "LorryIceCream".
		myDecorationMc = sprites.buildDobForKey("Lorry" + StringUtil.firstLetterUpperCase(myDecoration.name));
		myDecorationMc.setX(myDecoration.x*scale);
		myDecorationMc.setY(myDecoration.y*scale);
		
		getContainer().addChild(myDecorationMc);
		
		// Pizza lorries show the neon logo and the flag with 50% chance each, independently. When
		// the flag is hidden, the logo moves down 8 scaled units, for example 6.8 at a vector
		// scale of 1.
		if (myDecorationId == PIZZA) {
			DisplayObject neonLogo = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			neonLogo.setVisible(Math.random() < 0.5);

			DisplayObject flag = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			flag.setVisible(Math.random() < 0.5);
			
			if (!flag.isVisible()) {
				neonLogo.setY(neonLogo.getY() + 8*scale);
			}
		}
	}

	
	/**
	 * Stores the decoration id and style. A null style means one is picked at random from the
	 * decoration's styles, falling back to STYLES.
	 */
	public void setDecorationAndStyle(int id, LorryStyle style) {
		myDecorationId = id;
		myDecoration = ourDecorations.get(id);
		
		if (style == null) {
			LorryStyle[] styles = myDecoration.styles;
			if (styles == null) styles = STYLES;
			style = (LorryStyle) RandomUtil.arrayValue(styles);
		}
		
		myStyle = style;
	}

	
	/**
	 * Acts only when the direction really changes, and then mirrors the neon logo again to match
	 * the new direction.
	 */
	public void setDirection(int value) {
		if (getDirection() != value) {
			super.setDirection(value);

			updateLogoDirection();
		}
	}


	private static LorryStyle[] createPizzaStyles() {
		return new LorryStyle[] {
			new LorryStyle(milk, 0x927d58, 0x927d58),
			new LorryStyle(milk),
			new LorryStyle(biegeLight),
			new LorryStyle(biegeDark),
			new LorryStyle(milk, blue, blue),
			new LorryStyle(biegeLight, 0xd96446, 0x388d38),
		};
	}


	protected void updateLight() {
		super.updateLight();
		
		// Each colour part that is present gets the style's colour as a light-colour transform
		// combined with the current light. All three share the v buffer, which is overwritten for
		// each part.
		DisplayObject mc = getContainer().getChildByName("color1");
		if (mc != null) {
			CtvUtil.colorLightTransform(v, myStyle.color1);
			CtvUtil.concatTransforms(v, myLight);
			mc.setColorTransform(v);
		}
		mc = getContainer().getChildByName("color2");
		if (mc != null) {
			CtvUtil.colorLightTransform(v, myStyle.color2);
			CtvUtil.concatTransforms(v, myLight);
			mc.setColorTransform(v);
		}
		mc = getContainer().getChildByName("color3");
		if (mc != null) {
			CtvUtil.colorLightTransform(v, myStyle.color3);
			CtvUtil.concatTransforms(v, myLight);
			mc.setColorTransform(v);
		}
		
		updateDecorationLight();
	}

	
	/**
	 * The neon logo takes the air light, while the flag and pizza take the ordinary light, and
	 * only visible parts count. If none of them is found and visible, or the decoration is not a
	 * container, the whole decoration sprite gets myLight.
	 */
	private void updateDecorationLight() {
		boolean done = false;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject mc = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			if (mc != null && mc.isVisible()) {
				mc.setColorTransform(myAirLight);
				done = true;
			}
			mc = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			if (mc != null && mc.isVisible()) {
				mc.setColorTransform(myLight);
				done = true;
			}
			mc = ((DisplayObjectContainer)myDecorationMc).getChildByName("pizza");
			if (mc != null && mc.isVisible()) {
				mc.setColorTransform(myLight);
				done = true;
			}
		}
		if (!done) myDecorationMc.setColorTransform(myLight);
	}

	
	@Override
	protected void doTapSound() {
		if (myDecorationId == PIZZA) {
			String honkSound;
			// When myState is 2, the counter alternates two tunes: the first such tap makes it 1
			// (odd) and plays tarantella-02, the second makes it 2 and plays tarantella-03.
			if (myState == 2) {
				honkSound = "tarantella-02";
				++myPizzaHonkCounter;
				if (myPizzaHonkCounter % 2 == 0) honkSound = "tarantella-03";
			} else {
				honkSound = "tarantella-01";
			}
			honk(honkSound);
		} else if (myDecorationId == ICE_CREAM) {
			String mainSound = (myState == 2 ? "entertainer-03" : "entertainer-01");
			String alternativeSound = "entertainer-02";
			// On average one tap in five plays entertainer-02 instead of the tune that depends on
			// the state.
			honk(Math.random() < 0.2 ? alternativeSound : mainSound);
		} else if (myDecorationId == MILK) {
			String num = StringUtil.zeroPad(RandomUtil.rangeInt(1, 4));
			honk("moo-" + num);
		} else {
			super.doTapSound();
		}
	}


	private void updateLogoDirection() {
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject mc = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			// Direction 2 keeps the logo as drawn; any other direction mirrors it with an x scale
			// of -1.
			if (mc != null) mc.setScaleX(getDirection() == 2 ? 1f : -1);
		}
	}

	
	private static HashMap<Integer, Decoration> createDecorations() {
		HashMap<Integer, Decoration> map = new HashMap<Integer, Decoration>();
		Decoration d;
		
		d = new Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES);
		map.put(PIZZA, d);

		d = new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES);
		map.put(ICE_CREAM, d);
		
		d = new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES);
		map.put(HOT_DOG, d);
		
		d = new Decoration("bread", -66.2f, -91.9f);
		map.put(BREAD, d);

		d = new Decoration("milk", -69.45f, -96.6f, MILK_STYLES);
		map.put(MILK, d);

		d = new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES);
		map.put(MEAT, d);

		d = new Decoration("post", -49.95f, -83.35f);
		map.put(POST, d);

		return map;
	}


	/**
	 * One decoration: its sprite name suffix, its unscaled offset and the styles it may be painted
	 * in.
	 */
	private static class Decoration {
		
		public String name;
		public float x;
		public float y;
		public LorryStyle[] styles;
		
		public Decoration(String name, float x, float y) {
			this(name, x, y, STYLES);
		}

		public Decoration(String name, float x, float y, LorryStyle[] styles) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.styles = styles;
		}
	}
}

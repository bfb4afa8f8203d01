/*
 * Dresses a town character's DragonBones armature by choosing clothing, hair, hats, hand items and
 * colors at random and then showing, tinting or removing the matching child display objects.
 * randomise() runs first: it reads the felt temperature, draws shared choices, applies a
 * role-specific outfit, and then fills in anything still unset, writing everything into instance
 * fields. buildArmature() later reads those fields to update the head, body, hands and legs of
 * each armature it builds. The bear, moroz and claus roles skip the random outfit and instead
 * reveal a named costume layer through the hide, reveal and prune helpers at the bottom.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.color.ColorUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

public class NewManBody extends ManBody {
	public static final String CLAUS_SKIN = "claus";
	public static final String MOROZ_SKIN = "moroz";
	public static final String BEAR_SKIN = "bear";
	/**
	 * Child names of whole-body costume layers; ordinary characters have these children removed
	 * from every bone in removeSkins.
	 */
	private static final String[] SKINS = new String[] {"bear", "moroz", "claus"};
	/**
	 * Static counters are read and incremented in declaration order, so HAIR is 0, BALD is 1 and
	 * HAIR_COUNT ends at 2.
	 */
	private static int HAIR_COUNT = 0;
	private static final int HAIR = HAIR_COUNT++;
	private static final int BALD = HAIR_COUNT++;
	private static final Point BEAR_HAT_SHIFT = new Point(-5.25f, -3.5874999f);
	private float[] pHat;
	/**
	 * Starts at 1 because index 0 means no hat, which matches "no" at the head of HAT_NAMES; after
	 * SUMMER_HAT the counter is 11, the size of pHat.
	 */
	private static int HAT_COUNT = 1;
	private static final int CUP = HAT_COUNT++;
	private static final int CAP = HAT_COUNT++;
	private static final int HAT = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int CYLINDER = HAT_COUNT++;
	private static final int PANAMA = HAT_COUNT++;
	private static final int MILITARY_HAT = HAT_COUNT++;
	private static final int PEAKED_HAT = HAT_COUNT++;

	public static final int SUMMER_HAT = HAT_COUNT++;

	/**
	 * Indexed by hat constant, so each entry must stay in the same position as its constant;
	 * updateHat finds the child to show by this name.
	 */
	private static final String[] HAT_NAMES = new String[] {"no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat", "peakedHat", "summerHat"};

	/**
	 * Gives TSHIRT 0, SHIRT_LONG 1, JACKET 2, COAT 3 and WINTER_JACKET 4, so pCoat has five
	 * weights.
	 */
	private static int COAT_COUNT = 0;
	private static final int TSHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET = COAT_COUNT++;
	private static final int COAT = COAT_COUNT++;
	private static final int WINTER_JACKET = COAT_COUNT++;
	/**
	 * Values for the sleeves field, where 0 means bare arms and -1 means not yet chosen.
	 */
	public static int SLEEVE_LONG = 1;
	public static int SLEEVE_SHORT = 2;
	/**
	 * Index 0 is the empty-hand weight, so DIPLOMAT, PORTFEL and VIOLIN are 1 to 3 and pHandItem
	 * holds four weights.
	 */
	private static int HAND_ITEM_COUNT = 1;
	private static final int DIPLOMAT = HAND_ITEM_COUNT++;
	private static final int PORTFEL = HAND_ITEM_COUNT++;
	private static final int VIOLIN = HAND_ITEM_COUNT++;
	/**
	 * BOOT is 0 and also the default shoeIndex, SHOE is 1 and SHOE2 is 2.
	 */
	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	private static final int SHOE2 = SHOE_COUNT++;
	private NewMan myMacho;
	/**
	 * Felt temperature captured at the start of randomise; every weather-dependent probability
	 * below is derived from it.
	 */
	private float myTemperature;
	private float[] pHair = new float[HAIR_COUNT];
	public int hairIndex = HAIR;
	private boolean baldHair = false;
	public boolean haveBeard = false;
	public boolean haveMoustache = false;
	private float[] pCoat;
	private int coatIndex = 0;
	private boolean scarf = false;
	private int scarfColor = 0xffffff;
	private boolean shirtChest = false;
	private boolean bodyChest = false;
	private boolean shirtCollar = false;
	private boolean tie = false;
	private boolean bowTie = false;
	private int bowTieColor = 0x555555;
	private boolean stripedTShirt = false;
	private int stripeColor = 0xffffff;
	private boolean buttons = false;
	/**
	 * -1 means unchosen; randomiseAfter fills it only when the role method left it unset.
	 */
	private int sleeves = -1;
	private int gloves = -1;
	private int glovesColor = 0xffffff;
	private float[] pHandItem;
	private int handItem = 0;
	private int handItemColor = 0xffffff;
	private boolean pelvis = false;
	private boolean pants = false;
	private int pantsColor = 0xffffff;
	/**
	 * -1 means undecided; 1 shows the sock child in updateLeg, and 0 hides it.
	 */
	private int socks = -1;
	private int socksColor = 0xffffff;
	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	public NewManBody (NewMan man, ArmatureFactory factory) {
		super(man, factory);
		// Sized here, after the static counters have reached their final values.
		pHat = new float[HAT_COUNT];
		pCoat = new float[COAT_COUNT];
		pHandItem = new float[HAND_ITEM_COUNT];
		myMacho = man;
	}

	@Override
	public void randomise () {
		this.myTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		// Costume roles keep only the temperature; their look is set later in buildArmature
		// through updateBear, updateMoroz or updateClaus.
		if (myMan.role == NewMan.BEAR || myMan.role == NewMan.MOROZ || myMan.role == NewMan.CLAUS) return;
		this.randomiseBefore();
		int role = myMan.role;
		if (role == NewMan.CAPITALIST) {
			this.randomiseCapitalist();
		} else if (role == NewMan.SOLDIER) {
			this.randomiseSoldier();
		} else if (role == NewMan.BUBBA) {
			this.randomiseBubba();
		} else if (role == NewMan.SUMMER_COSTUME) {
			this.randomiseSummerCostume();
		} else if (role == NewMan.BIKER) {
			this.randomiseBiker();
		} else {
			this.randomiseAnyone();
		}

		this.randomiseAfter();
	}

	private void randomiseBefore () {
		this.randomiseSkin();
		this.randomiseHair();
		this.randomiseUmbrella();
	}

	private void randomiseAfter () {
		// Weights 0.8, 0.1, 0.02 and 0.05 sum to 0.97, so an empty hand is by far the most likely
		// result.
		this.pHandItem[0] = 0.8F;
		this.pHandItem[DIPLOMAT] = 0.1F;
		this.pHandItem[PORTFEL] = 0.02F;
		this.pHandItem[VIOLIN] = 0.05F;
		this.handItem = RandomUtil.probabilityIndex(this.pHandItem);
		// -1 means no hand pose was set earlier; a character carrying an item holds that hand down
		// rather than swinging it.
		if (this.primaryHandBehavior == -1) {
			this.primaryHandBehavior = HAND_MOTION;
			if (this.handItem != 0) {
				this.primaryHandBehavior = HAND_DOWN;
			}
		}

		if (this.coatIndex == COAT) {
			this.buttons = Math.random() < 0.5D;
		}

		// Sleeves must be settled before gloves, because randomiseGloves skips gloves for bare
		// arms.
		if (this.sleeves == -1) {
			this.randomiseSleeves();
		}

		if (this.gloves == -1) {
			this.randomiseGloves();
		}

		// A visible collar needs the skin-colored chest patch, and a tie or bow tie needs the
		// shirt chest drawn behind it.
		if (this.shirtCollar) {
			this.bodyChest = true;
		}

		if (this.tie || this.bowTie) {
			this.shirtChest = true;
		}

		// Only the outfits that stop at the waist show a pelvis piece; updateBody applies the same
		// three-coat test when drawing it.
		this.pelvis = this.coatIndex == TSHIRT || this.coatIndex == SHIRT_LONG || this.coatIndex == JACKET;
		if (this.socks == -1) {
			this.randomiseSocks();
		}

	}

	private void randomiseAnyone () {
		this.randomiseHat();
		float[] p = this.pCoat;
		// COAT and any other unset weight stay zero, so this draw picks only among the four
		// weighted outfits; the T-shirt weight is quadrupled to favor it in warm weather.
		Arrays.fill(p, 0.0F);
		p[WINTER_JACKET] = this.getCoatP(WINTER_JACKET);
		p[SHIRT_LONG] = this.getCoatP(SHIRT_LONG);
		p[JACKET] = this.getCoatP(JACKET);
		p[TSHIRT] = 4.0F * this.getCoatP(TSHIRT);
		this.coatIndex = RandomUtil.probabilityIndex(p);
		int[] cc = ManColor.COAT;
		// T-shirts use the child palette; every other coat uses the adult coat palette.
		this.coatColor = ColorUtil.randomise(this.coatIndex == TSHIRT ? ChildColor.COAT : cc);
		if (this.coatIndex == COAT) {
			this.tie = true;
		} else if (this.coatIndex == JACKET) {
			// A tie is offered only with hats that pass canWearHatWithTie; without a tie the bow
			// tie has a 90 percent chance, because the test is 0.1 < random.
			if (this.canWearHatWithTie()) {
				this.tie = 0.5D < Math.random();
				if (!this.tie) {
					this.bowTie = 0.1D < Math.random();
					this.bowTieColor = ColorUtil.randomise(ManColor.BOW_TIE);
				}
			}

			// A jacket with neither tie nor bow tie still gets a collar, so the neck never looks
			// bare.
			if (!this.tie && !this.bowTie) {
				this.shirtCollar = true;
			}
		} else if (this.coatIndex == TSHIRT) {
			this.shirtCollar = Math.random() < 0.5D;
			this.stripedTShirt = Math.random() < 0.1D;
			this.stripeColor = ColorUtil.randomise(ChildColor.COAT);
		} else if (this.coatIndex == SHIRT_LONG) {
			this.shirtCollar = Math.random() < 0.5D;
		}

		// Scarf chance rises as it gets colder: the temperature is mapped from 0..8 onto 1..0,
		// then halved, so at 4 degrees the mapping gives 0.5 and the chance is 0.25.
		float t = MathUtil.linearReflection(this.myTemperature, 0.0F, 8.0F, 1.0F, 0.0F);
		this.scarf = Math.random() < (double) (t * 0.5F);
		this.scarfColor = Math.random() < 0.5D ? ColorUtil.randomise(ManColor.SCARF) : this.hatColor;
		this.pants = true;
		// Only T-shirt wearers may go without long pants; randomisePants makes that likelier as it
		// gets warmer.
		if (this.coatIndex == TSHIRT) {
			this.pants = this.randomisePants();
		}

		this.pantsColor = this.pants ? ColorUtil.randomise(ManColor.PANTS) : ColorUtil.randomise(ChildColor.COAT);
		p = this.pShoe;
		// Only the SHOE weight depends on temperature, mapped from 5..15 onto 0.01..1.
		p[SHOE] = MathUtil.linearReflection(this.myTemperature, 5.0F, 15.0F, 0.01F, 1.0F);
		this.shoeIndex = RandomUtil.probabilityIndex(p);
		int[] shc = ManColor.BUSINESS_SHOES;
		this.shoeColor = ColorUtil.randomise(this.myTemperature > 10.0F ? ManColor.SNEAKERS : shc);
	}

	private void randomiseHat () {
		int hi = this.hatIndex;
		float[] p;
		// -1 means no hat was preset; updateBear presets hatIndex and then calls this method only
		// to pick a color.
		if (hi == -1) {
			p = this.pHat;
			Arrays.fill(p, 0.0F);
			// Weights are filled only for role 0; for any other role the table stays all zero
			// before the draw.
			if (this.myMan.role == 0) {
				p[MILITARY_HAT] = 0.5F;
				p[HAT] = MathUtil.linearReflection(this.myTemperature, 5.0F, 16.0F, 1.0F, 0.0F);
				p[CAP] = MathUtil.linearReflection(this.myTemperature, -5.0F, 10.0F, 0.0F, 1.0F);
				float x = MathUtil.linearReflection(this.myTemperature, 10.0F, 25.0F, 0.0F, 1.0F);
				p[BASEBALL_CAP] = x;
				p[PANAMA] = x;
				p[PEAKED_HAT] = x;
				p[SUMMER_HAT] = MathUtil.linearReflection(this.myTemperature, 20.0F, 25.0F, 0.0F, 1.0F);
				p[CUP] = MathUtil.linearReflection(this.myTemperature, 5.0F, 16.0F, 1.0F, 0.0F);
				p[USHANKA] = MathUtil.linearReflection(this.myTemperature, -5.0F, 0.0F, 1.0F, 0.0F);
			}

			hi = RandomUtil.probabilityIndex(p);
			// Overrides any drawn hat with none; see getNoHatP for how this grows with heat.
			if (Math.random() < (double) this.getNoHatP()) {
				hi = 0;
			}

			this.hatIndex = hi;
		}

		// Palette follows hat type: cylinder, hat and cap use the business palette, the military
		// hat uses it too but switches to the military palette 20 percent of the time, ushanka and
		// cup share a palette, and all others use the baseball cap palette.
		int[] hc = ManColor.BASEBALL_CAP;
		if (hi != CYLINDER && hi != HAT && hi != CAP) {
			if (hi == MILITARY_HAT) {
				hc = ManColor.BUSINESS_HAT;
				if (Math.random() < 0.2D) {
					hc = ManColor.MILITARY;
				}
			} else {
				hc = hi != USHANKA && hi != CUP ? ManColor.BASEBALL_CAP : ManColor.USHANKA;
			}
		} else {
			hc = ManColor.BUSINESS_HAT;
		}

		this.hatColor = ColorUtil.randomise(hc);
	}

	private void randomiseSleeves () {
		// Anything other than a T-shirt gets long sleeves; a T-shirt is sleeveless 20 percent of
		// the time and short-sleeved otherwise.
		this.sleeves = SLEEVE_LONG;
		if (this.coatIndex == TSHIRT) {
			if (Math.random() < 0.2D) {
				this.sleeves = 0;
			} else {
				this.sleeves = SLEEVE_SHORT;
			}
		}

	}

	private void randomiseSocks () {
		// The && binds tighter than ||, so socks are possible with SHOE in all cases, and with
		// SHOE2 only when no long pants are worn; otherwise socks stays -1.
		if (this.shoeIndex == SHOE || this.shoeIndex == SHOE2 && !this.pants) {
			this.socks = Math.random() < 0.3D ? 1 : 0;
			this.socksColor = ColorUtil.randomise(ManColor.SOCKS);
		}

	}

	private void randomiseGloves () {
		this.gloves = 0;
		// Bare arms never get gloves; otherwise the chance falls from 1 at -5 degrees to 0 at 15,
		// so it is 0.5 at 5 degrees.
		if (this.sleeves != 0) {
			float t = MathUtil.linearReflection(this.myTemperature, -5.0F, 15.0F, 1.0F, 0.0F);
			this.gloves = Math.random() < (double) t ? 1 : 0;
		}

		// Glove color copies the hat or the coat with equal odds, so randomiseHat and the coat
		// choice must already have run.
		if (this.gloves != 0) {
			if (Math.random() < 0.5D) {
				this.glovesColor = this.hatColor;
			} else {
				this.glovesColor = this.coatColor;
			}
		}

	}

	private void randomiseHair () {
		this.hairColor = RandomUtil.intArrayValue(ManColor.HAIR);
		// A skin tone of exactly 0x555555 forces black hair.
		if (this.skinTone == 0x555555) {
			this.hairColor = 0;
		}

		// Reuses the hat weight table as scratch space, writing only slots 0 and 1; randomiseHat
		// and the role methods clear it before their own draws.
		float[] p = this.pHat;
		Arrays.fill(p, 0.0F);
		p[HAIR] = 0.9F;
		p[BALD] = 0.1F;
		hairIndex = RandomUtil.probabilityIndex(p);
		// Only half of bald characters show the baldHair child; the rest show no hair piece at
		// all.
		if (hairIndex == BALD) {
			baldHair = Math.random() < 0.5D;
		}
		haveBeard = Math.random() < 0.1D;
		haveMoustache = Math.random() < 0.1D;
		// This second pick replaces the color chosen at the top, so the dark-skin override is
		// applied again after it.
		this.hairColor = ColorUtil.randomise(ManColor.HAIR);
		if (this.skinTone == 0x555555) {
			this.hairColor = 0;
		}

	}

	private boolean randomisePants () {
		// Chance of long pants falls from 1 at 10 degrees to 0 at 30, so at 20 degrees it is one
		// half.
		float t = MathUtil.linearReflection(this.myTemperature, 10.0F, 30.0F, 1.0F, 0.0F);
		return Math.random() < (double) t;
	}

	private void randomiseUmbrella () {
		this.umbrellaBackground = ColorUtil.randomise(ManColor.UMBRELLA);
	}

	private float getNoHatP () {
		// Chance of no hat climbs from 0 at 0 degrees to 0.8 at 30, so at 15 degrees it is 0.4.
		return 0.8F * MathUtil.linearReflection(this.myTemperature, 0.0F, 30.0F, 0.0F, 1.0F);
	}

	/**
	 * Weight for one coat type: coat and winter jacket fade out between 5 and 16 degrees, the long
	 * shirt fades between 15 and 25, the jacket grows between 8 and 15, the T-shirt grows between
	 * 18 and 25, and any other index gets 0.
	 */
	private float getCoatP (int coatIndex_) {
		float t = MathUtil.linearReflection(this.myTemperature, 5.0F, 16.0F, 1.0F, 0.0F);
		if (coatIndex_ == COAT || coatIndex_ == WINTER_JACKET) {
			return t;
		} else if (coatIndex_ == TSHIRT) {
			return MathUtil.linearReflection(this.myTemperature, 18.0F, 25.0F, 0.0F, 1.0F);
		} else if (coatIndex_ == SHIRT_LONG) {
			return MathUtil.linearReflection(this.myTemperature, 15.0F, 25.0F, 1.0F, 0.0F);
		} else {
			return coatIndex_ == JACKET ? MathUtil.linearReflection(this.myTemperature, 8.0F, 15.0F, 0.0F, 1.0F) : 0.0F;
		}
	}

	@Override
	public Armature buildArmature (String armatureId) {
		// The base class builds the armature first; this method then adjusts its display children
		// from the fields chosen in randomise.
		Armature armature = super.buildArmature(armatureId);
		if (myMan.role == NewMan.BEAR) {
			this.updateBear(armature);
		} else if (myMan.role == NewMan.MOROZ) {
			this.updateMoroz(armature);
		} else if (myMan.role == NewMan.CLAUS) {
			this.updateClaus(armature);
		} else {
			// Costume layers are stripped first so only the ordinary clothing children remain for
			// the update methods.
			this.removeSkins(armature);
			this.updateHead(armature);
			this.updateBody(armature);
			this.updateHands(armature);
			this.updateLegs(armature);
		}

		return armature;
	}

	private void updateBear (Armature armature) {
		// Ushanka is always a candidate; above 15 degrees a cap and a summer hat are added, and a
		// hat is worn only 25 percent of the time.
		ArrayList v = new ArrayList();
		v.add(USHANKA);
		if (this.myTemperature > 15.0F) {
			v.add(CAP);
			v.add(SUMMER_HAT);
		}

		this.hatIndex = 0;
		if (Math.random() < 0.25D) {
			this.hatIndex = (Integer) RandomUtil.arrayValue(v.toArray());
		}

		this.randomiseHat();
		// Hides everything and then reveals the bear layer; updateHat then re-shows the chosen
		// hat, and the final prune removes whatever stayed hidden.
		this.hideExtraBones(armature);
		this.hideNestedDisplayObjects(armature);
		this.makeSkinVisible(armature, "bear");
		Bone b = armature.findBone("Head");
		DisplayObjectContainer doc = (DisplayObjectContainer) b.getDisplay();
		DisplayObject hat = this.updateHat(doc);
		if (hat != null) {
			// Hats are enlarged to fit the bear head and shifted by a fixed offset scaled with the
			// character's vector scale, so the shift grows with the drawing size.
			float s = this.hatIndex == USHANKA ? 1.3F : 1.5F;
			hat.setScaleX(s);
			hat.setScaleY(s);
			hat.setX(hat.getX() + BEAR_HAT_SHIFT.x * this.myMan.vectorScale);
			hat.setY(hat.getY() + BEAR_HAT_SHIFT.y * this.myMan.vectorScale);
		}

		this.removeInvisibleDisplayObjects(armature);
	}

	/**
	 * Unlike updateClaus this does not hide the umbrella bones; removeInvisibleDisplayObjects also
	 * skips the Umbrella bone, where doUpdateUmbrellaContent shows the moroz item.
	 */
	private void updateMoroz (Armature armature) {
		this.skinTone = 0xffffff;
		this.hairColor = 0xeeeeee;
		this.hideNestedDisplayObjects(armature);
		this.makeSkinVisible(armature, "moroz");
		Bone b = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) b.getDisplay();
		// The face is tinted white and the beard and moustache are always shown in near-white,
		// whatever randomise would have chosen.
		this.updateFace(head);
		this.childWithColor(true, head, "beard", this.hairColor);
		this.childWithColor(true, head, "moustache", this.hairColor);
		this.removeInvisibleDisplayObjects(armature);
	}

	private void updateClaus (Armature armature) {
		this.skinTone = 0xffffff;
		this.hairColor = 0xeeeeee;
		this.hideExtraBones(armature);
		this.hideNestedDisplayObjects(armature);
		this.makeSkinVisible(armature, "claus");
		Bone b = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) b.getDisplay();
		this.updateFace(head);
		this.childWithColor(true, head, "beard", this.hairColor);
		this.childWithColor(true, head, "moustache", this.hairColor);
		this.removeInvisibleDisplayObjects(armature);
	}

	private void updateHead (Armature armature) {
		Bone hb = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) hb.getDisplay();
		this.updateFace(head);
		this.updateHair(armature, head);
		this.updateHat(head);
	}

	private void updateFace (DisplayObjectContainer head) {
		DisplayObject skin = head.getChildByName("skin");
		skin.setVisible(true);
		skin.setColorLight(this.skinTone);
	}

	protected void updateHair (Armature armature, DisplayObjectContainer head) {
		// The hair child appears only for the HAIR index, and baldHair only for the bald
		// characters picked in randomiseHair; the brow is always shown.
		this.childWithColor(this.hairIndex == HAIR, head, "hair", this.hairColor);
		this.childWithColor(this.baldHair, head, "baldHair", this.hairColor);
		this.childWithColor(true, head, "brow", this.hairColor);
		this.childWithColor(this.haveBeard, head, "beard", this.hairColor);
		this.childWithColor(this.haveMoustache, head, "moustache", this.hairColor);
	}

	protected DisplayObject updateHat (DisplayObjectContainer head) {
		DisplayObject hat = null;
		int n = HAT_NAMES.length;

		// Starts at 1 to skip the "no" entry; every other hat child is shown and colored only when
		// its index matches hatIndex.
		for (int i = 1; i < n; ++i) {
			String name = HAT_NAMES[i];
			boolean visible = this.hatIndex == i;
			// The summer hat keeps its own colors: it is made visible and then removed from the
			// head when not chosen, instead of being tinted.
			if (i == SUMMER_HAT) {
				DisplayObject d = head.getChildByName(name);
				if (d != null) {
					d.setVisible(true);
					if (!visible) {
						head.removeChild(d);
					}
				}
			} else {
				this.childWithColor(visible, head, name, this.hatColor);
			}

			// Returns the matching child so callers such as updateBear can scale and move it; it
			// is null when no hat is worn.
			if (visible) {
				hat = head.getChildByName(name);
			}
		}

		this.updateHelmet(head);
		return hat;
	}

	private void updateBody (Armature armature) {
		Bone b = armature.findBone("Body");
		DisplayObjectContainer body = (DisplayObjectContainer) b.getDisplay();
		this.childWithLight(this.coatIndex == COAT, body, "coat", this.coatColor);
		this.childWithLight(this.coatIndex == WINTER_JACKET, body, "winterJacket", this.coatColor);
		this.childWithLight(this.coatIndex == JACKET, body, "jacket", this.coatColor);
		// A long shirt draws the T-shirt base plus the shirtLong layer, so stripes can also appear
		// on a long shirt.
		boolean tshirt = this.coatIndex == TSHIRT || this.coatIndex == SHIRT_LONG;
		this.childWithLight(tshirt, body, "tshirt", this.coatColor);
		this.childWithLight(tshirt && this.stripedTShirt, body, "tShirtStripes", this.stripeColor);
		this.childWithLight(this.coatIndex == SHIRT_LONG, body, "shirtLong", this.coatColor);
		this.childWithLight(this.shirtCollar, body, "shirtCollar", this.coatColor);
		this.childWithColor(this.shirtChest, body, "shirtChest", this.shirtColor);
		this.childWithLight( this.bodyChest, body, "bodyChest", this.skinTone);
		this.updateChild(this.tie, body, "tie");
		this.childWithColor(this.bowTie, body, "bowTie", this.bowTieColor);
		this.updateScarf(armature);
		this.updateChild(this.buttons, body, "buttons");
		this.childWithLight(this.coatIndex == TSHIRT || this.coatIndex == SHIRT_LONG || this.coatIndex == JACKET, body, "pelvis",
				this.pantsColor);
	}

	private void updateScarf (Armature armature) {
		Bone b;
		// Front and back views hang the scarf from the head bone; other views use the body bone.
		if (RsUtil.equal(armature.name, "Front") || RsUtil.equal(armature.name, "Back")) {
			b = armature.findBone("Head");
		} else {
			b = armature.findBone("Body");
		}

		DisplayObjectContainer mother = (DisplayObjectContainer) b.getDisplay();
		this.childWithLight(this.scarf, mother, "scarf", this.scarfColor);
	}

	private void updateHands (Armature armature) {
		Bone b = armature.findBone("HandDown");
		if (b != null) {
			// The separate lowered-hand bone shows only for the HAND_DOWN pose, and is dressed
			// only then.
			b.setVisible(this.primaryHandBehavior == HAND_DOWN);
			if (b.isVisible()) {
				this.updateHand(armature, "Down");
			}
		}

		this.updateHand(armature, "Left");
		this.updateHand(armature, "Right");
		this.updateHand(armature, "Umbrella");
	}

	private void updateHand (Armature armature, String side) {
		DisplayObjectContainer shoulder = null;
		DisplayObjectContainer forearm = null;
		DisplayObjectContainer hand = null;
		Bone hb = armature.findBone("Hand" + side);
		if (hb != null) {
			// When the primary hand holds a pose, its swinging bone on that side is hidden so the
			// hand is not drawn twice.
			if (this.primaryHandBehavior != HAND_MOTION && RsUtil.equal(this.myPrimaryHandSide, side)) {
				hb.setVisible(false);
				return;
			}

			hand = (DisplayObjectContainer) hb.getDisplay();
			// Some views nest shoulder and forearm inside the hand display; the forearm is looked
			// up only when a shoulder exists.
			shoulder = (DisplayObjectContainer) hand.getChildByName("shoulder");
			if (shoulder != null) {
				forearm = (DisplayObjectContainer) hand.getChildByName("forearm");
			}

			this.childWithLight(this.handItem == DIPLOMAT, hand, "diplomat", this.handItemColor);
			this.childWithLight(this.handItem == PORTFEL, hand, "portfel", this.handItemColor);
			this.childWithLight(this.handItem == VIOLIN, hand, "violin", this.handItemColor);
		} else {
			// Otherwise shoulder and forearm come from their own bones; if no shoulder bone
			// exists, hb stays null and this side is left unchanged.
			hb = armature.findBone("Shoulder" + side);
			if (hb != null) {
				shoulder = (DisplayObjectContainer) hb.getDisplay();
				hb = armature.findBone("Forearm" + side);
				forearm = (DisplayObjectContainer) hb.getDisplay();
			}
		}

		if (hb != null) {
			if (shoulder != null) {
				int color = this.skinTone;
				// Gloves recolor the exposed skin; the sleeve pieces always take the coat color.
				if (this.gloves == 1) {
					color = this.glovesColor;
				}

				this.childWithLight(this.sleeves == SLEEVE_LONG, shoulder, "sleeve", this.coatColor);
				this.childWithLight(this.sleeves == SLEEVE_SHORT, shoulder, "shortSleeve", this.coatColor);
				// Upper-arm skin shows for bare or short sleeves, and forearm skin always shows
				// because long sleeves are drawn over it.
				this.childWithLight(this.sleeves == 0 || this.sleeves == SLEEVE_SHORT, shoulder, "skin", color);
				this.childWithLight(this.sleeves == SLEEVE_LONG, forearm, "sleeve", this.coatColor);
				this.childWithLight(true, forearm, "skin", color);
			} else {
				this.childWithLight(this.sleeves == SLEEVE_LONG, hand, "sleeve", this.coatColor);
				this.childWithLight(this.sleeves == SLEEVE_SHORT, hand, "shortSleeve", this.coatColor);
				this.skinColor = this.skinTone;
				if (this.gloves == 1) {
					this.skinColor = this.glovesColor;
				}

				this.childWithLight(true, hand, "skin", this.skinColor);
			}
		}

	}

	@Override
	protected void doUpdateUmbrellaContent (DisplayObjectContainer umbrella, DisplayObjectContainer hand) {
		// For the moroz role the umbrella is replaced by the moroz item, and the base umbrella
		// update is skipped.
		boolean moroz = this.myMan.role == NewMan.MOROZ;
		this.updateChild(moroz, umbrella, "moroz");
		this.updateChild(!moroz, umbrella, "umbrella");
		if (!moroz) {
			super.doUpdateUmbrellaContent(umbrella, hand);
		}

	}

	private void updateLegs (Armature armature) {
		this.updateLeg(armature, "Left");
		this.updateLeg(armature, "Right");
	}

	private void updateLeg (Armature armature, String side) {
		DisplayObject thigh = null;
		Bone b = armature.findBone("Leg" + side);
		// The Leg bone must exist; a separate Thigh bone is optional, and without it thigh and leg
		// are children of the Leg display.
		DisplayObjectContainer leg = (DisplayObjectContainer) b.getDisplay();
		b = armature.findBone("Thigh" + side);
		if (b != null) {
			thigh = (DisplayObject) b.getDisplay();
		} else {
			thigh = leg.getChildByName("thigh");
			leg = (DisplayObjectContainer) leg.getChildByName("leg");
		}

		if (thigh != null) {
			thigh.setColorLight(this.pantsColor);
			this.childWithLight(this.pants, leg, "pants", this.pantsColor);
			DisplayObject skin = leg.getChildByName("skin");
			if (skin != null) {
				// Bare leg skin is removed only when boots are worn with long pants; any other
				// case tints it with the skin tone.
				boolean hide = this.shoeIndex != SHOE && this.shoeIndex != SHOE2 && this.pants;
				if (hide) {
					leg.removeChild(skin);
				} else {
					skin.setColorLight(this.skinTone);
				}
			}

			this.childWithColor(this.socks == 1, leg, "sock", this.socksColor);
			this.childWithColor(this.shoeIndex == SHOE, leg, "shoe", this.shoeColor);
			this.childWithColor(this.shoeIndex == SHOE2, leg, "shoe2", this.shoeColor);
		}
	}

	@Override
	protected String getUmbrellaSideHandName (Armature armature) {
		// Profile and front views put the umbrella in the primary hand; other views put it in the
		// opposite hand, so a left primary side gives HandRight.
		return !RsUtil.equal(armature.name, "Profile") && !RsUtil.equal(armature.name, "Front") ? "Hand" + (RsUtil.equal(this.getPrimaryHandSide(this.myArmature), "Left") ? "Right" : "Left") : this.getPrimaryHandName(armature);
	}

	@Override
	protected String getPrimaryHandName (Armature armature) {
		// The lowered-hand pose uses its own bone name; any other pose uses the side-specific hand
		// bone.
		return this.primaryHandBehavior == HAND_DOWN ? "HandDown" : "Hand" + this.getPrimaryHandSide(armature);
	}

	private void randomiseSoldier () {
		int militaryColor = ColorUtil.randomise(ManColor.MILITARY);
		int hat = MILITARY_HAT;
		// Military hat 90 percent of the time; uniform color is shared by hat, coat and pants.
		this.hatIndex = Math.random() < 0.1D ? 0 : hat;
		if (this.hatColor != -1) {
			this.hatColor = militaryColor;
		}

		float[] p = this.pCoat;
		Arrays.fill(p, 0.0F);
		p[COAT] = this.getCoatP(COAT);
		p[SHIRT_LONG] = this.getCoatP(SHIRT_LONG);
		// Soldiers draw among coat, long shirt and a T-shirt with quadruple weight; a T-shirt gets
		// a collar or, failing that, a tie half of the time.
		p[TSHIRT] = 4.0F * this.getCoatP(TSHIRT);
		this.coatIndex = RandomUtil.probabilityIndex(p);
		this.coatColor = militaryColor;
		if (this.coatIndex == TSHIRT) {
			this.shirtCollar = Math.random() < 0.5D;
			if (!this.shirtCollar) {
				this.tie = 0.5D < Math.random();
			}
		}

		this.pants = true;
		this.pantsColor = militaryColor;
		this.shoeIndex = SHOE;
		this.shoeColor = ColorUtil.randomise(ManColor.BUSINESS_SHOES);
	}

	private void randomiseBubba () {
		// A fixed outfit with no temperature input: summer hat 90 percent of the time, striped
		// collared T-shirt, no long pants and sneakers.
		this.hatIndex = Math.random() < 0.1D ? 0 : SUMMER_HAT;
		this.coatIndex = TSHIRT;
		this.coatColor = ColorUtil.randomise(ManColor.BUBBA_TSHIRT);
		this.shirtCollar = true;
		this.stripedTShirt = true;
		this.stripeColor = ColorUtil.randomise(ManColor.BUBBA_STRIPES);
		this.pants = false;
		// pantsColor still matters without pants, because it tints the thighs and pelvis.
		this.pantsColor = 0xeeeeee;
		this.shoeIndex = SHOE;
		this.shoeColor = ColorUtil.randomise(ManColor.SNEAKERS);
	}

	private void randomiseSummerCostume () {
		int costumeColor = ColorUtil.randomise(ManColor.SUMMER_COSTUME);
		float[] p = this.pHat;
		Arrays.fill(p, 0.0F);
		// Four hats with equal weight, then the same heat-based no-hat override as randomiseHat.
		p[HAT] = 1.0F;
		p[PANAMA] = 1.0F;
		p[CAP] = 1.0F;
		p[SUMMER_HAT] = 1.0F;
		int hat = RandomUtil.probabilityIndex(p);
		this.hatIndex = Math.random() < (double) this.getNoHatP() ? 0 : hat;
		if (this.hatColor != -1) {
			this.hatColor = costumeColor;
		}

		this.coatIndex = JACKET;
		this.coatColor = costumeColor;
		// A bow tie 20 percent of the time, because the test is 0.8 < random; otherwise a collar.
		this.bowTie = 0.8D < Math.random();
		this.bowTieColor = ColorUtil.randomise(ManColor.BOW_TIE);
		if (!this.bowTie) {
			this.shirtCollar = true;
		}

		this.pants = true;
		this.pantsColor = costumeColor;
		this.shoeIndex = SHOE;
		// Hat, suit, pants and shoes all share one drawn costume color.
		this.shoeColor = costumeColor;
	}

	private void randomiseCapitalist () {
		float[] p = this.pHat;
		Arrays.fill(p, 0.0F);
		// Hat and top hat fade out between 5 and 25 degrees while the cap grows between -5 and 10;
		// no-hat has weight 0 here.
		p[HAT] = MathUtil.linearReflection(this.myTemperature, 5.0F, 25.0F, 1.0F, 0.0F);
		p[CYLINDER] = MathUtil.linearReflection(this.myTemperature, 5.0F, 25.0F, 1.0F, 0.0F);
		p[CAP] = MathUtil.linearReflection(this.myTemperature, -5.0F, 10.0F, 0.0F, 1.0F);
		this.hatIndex = RandomUtil.probabilityIndex(p);
		if (this.hatColor != -1) {
			this.hatColor = ColorUtil.randomise(ManColor.BUSINESS_HAT);
		}

		p = this.pCoat;
		Arrays.fill(p, 0.0F);
		// Only the coat gets a weight, so the T-shirt branch below depends on what the draw
		// returns.
		p[COAT] = this.getCoatP(COAT);
		this.coatIndex = RandomUtil.probabilityIndex(p);
		this.coatColor = ColorUtil.randomise(ManColor.COAT);
		if (this.coatIndex == TSHIRT) {
			this.shirtCollar = Math.random() < 0.5D;
			if (!this.shirtCollar) {
				this.tie = 0.5D < Math.random();
			}
		}

		// Half of capitalists get a tie; the rest get a bow tie 90 percent of the time.
		if (Math.random() < 0.5D) {
			this.tie = true;
		} else {
			this.bowTie = 0.1D < Math.random();
		}

		this.shirtChest = this.tie || this.bowTie;
		this.pants = true;
		this.pantsColor = ColorUtil.randomise(ManColor.PANTS);
		this.shoeIndex = SHOE;
		this.shoeColor = ColorUtil.randomise(ManColor.BUSINESS_SHOES);
	}

	private void randomiseBiker () {
		float[] p = this.pHat;
		Arrays.fill(p, 0.0F);
		// Slot 0 is the no-hat weight, rising from 0 at 5 degrees to 1 at 25, against a fixed cup
		// weight of 1 and a military hat weight of 0.5.
		p[0] = MathUtil.linearReflection(this.myTemperature, 5.0F, 25.0F, 0.0F, 1.0F);
		p[CUP] = 1.0F;
		p[MILITARY_HAT] = 0.5F;
		this.hatIndex = RandomUtil.probabilityIndex(p);
		if (this.hatColor == -1) {
			this.hatColor = 0x303030;
		}

		p = this.pCoat;
		Arrays.fill(p, 0.0F);
		p[SHIRT_LONG] = this.getCoatP(SHIRT_LONG);
		p[TSHIRT] = this.getCoatP(TSHIRT);
		this.coatIndex = RandomUtil.probabilityIndex(p);
		this.coatColor = 0x303030;
		this.pants = this.randomisePants();
		this.pantsColor = 0x303030;
		// SHOE2 lets randomiseSocks add socks when randomisePants left the legs bare.
		this.shoeIndex = SHOE2;
		this.shoeColor = ColorUtil.randomise(ManColor.BUSINESS_SHOES);
	}

	private boolean canWearHatWithTie () {
		// Returns false for the casual and military hats listed, so only no hat, hat, ushanka,
		// cylinder or summer hat allow a tie with a jacket.
		return this.hatIndex != CAP && this.hatIndex != CUP && this.hatIndex != BASEBALL_CAP && this.hatIndex != PANAMA && this.hatIndex != MILITARY_HAT && this.hatIndex != PEAKED_HAT;
	}

	private void hideExtraBones (Armature armature) {
		// All three bones must exist in the armature, since findBone's result is used without a
		// null check.
		armature.findBone("HandDown").setVisible(false);
		armature.findBone("HandUmbrella").setVisible(false);
		armature.findBone("Umbrella").setVisible(false);
	}

	private void removeSkins (Armature armature) {
		ArrayList bones = armature.getBones();
		int n = bones.size();

		// For every bone display, any child named after a costume in SKINS is removed from its
		// parent.
		for (int i = 0; i < n; ++i) {
			Bone b = (Bone) bones.get(i);
			DisplayObjectContainer mc = (DisplayObjectContainer) b.getDisplay();

			for (int j = 0; j < SKINS.length; ++j) {
				DisplayObject d = mc.getChildByName(SKINS[j]);
				if (d != null) {
					d.parent.removeChild(d);
				}
			}
		}

	}

	/**
	 * Hides only the children of each bone display, leaving the bone containers visible so that
	 * chosen pieces can be revealed afterwards.
	 */
	private void hideNestedDisplayObjects (Armature armature) {
		ArrayList bones = armature.getBones();
		int n = bones.size();

		for (int i = 0; i < n; ++i) {
			Bone b = (Bone) bones.get(i);
			DisplayObjectContainer mc = (DisplayObjectContainer) b.getDisplay();
			int m = mc.children.size();

			for (int j = 0; j < m; ++j) {
				DisplayObject d = mc.getChildAt(j);
				d.setVisible(false);
			}
		}

	}

	private void removeInvisibleDisplayObjects (Armature armature) {
		ArrayList v = armature.getBones();
		int n = v.size();

		for (int i = 0; i < n; ++i) {
			Bone b = (Bone) v.get(i);
			DisplayObjectContainer mc = (DisplayObjectContainer) b.getDisplay();
			// The Umbrella bone is skipped, so its children survive even when hidden.
			if (!RsUtil.equal(b.name, "Umbrella")) {
				if (!mc.isVisible()) {
					mc.parent.removeChild(mc);
				} else {
					// Walks backwards so removing a child does not shift the indices still to be
					// visited.
					for (int j = mc.children.size() - 1; j >= 0; --j) {
						DisplayObject d = mc.getChildAt(j);
						if (!d.isVisible()) {
							d.parent.removeChild(d);
						}
					}
				}
			}
		}

	}

	/**
	 * Reveals the child with the given costume name on every bone that has one; bones without it
	 * are left hidden.
	 */
	private void makeSkinVisible (Armature armature, String skinName) {
		ArrayList v = armature.getBones();
		int n = v.size();

		for (int i = 0; i < n; ++i) {
			Bone b = (Bone) v.get(i);
			DisplayObjectContainer mc = (DisplayObjectContainer) b.getDisplay();
			DisplayObject g = mc.getChildByName(skinName);
			if (g != null) {
				g.setVisible(true);
			}
		}

	}
}

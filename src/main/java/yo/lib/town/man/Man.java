package yo.lib.town.man;

import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

/**
 * A person of the street. randomise dresses him for the weather (through his body) and picks his
 * size and walking speed; selectStreetLocation puts him on the street map, onto the street if he
 * is not there yet. A tap makes him laugh, and a man sitting in the cafe also raises a toast.
 */
public abstract class Man extends Creature {
	/**
	 * No role: an ordinary passer-by.
	 */
	public static final int NO = 0;

	/**
	 * Walking speed in vector units per second, with the man's vectorScale as the unit.
	 */
	private static final float WALK_SPEED = 70;

	private static final float BIG_CHANCE = 0.05f;
	private static final float BIG_SCALE = 1.15f;

	public int role = NO;
	public boolean randomHeight = true;
	public boolean canHoldUmbrella = true;
	public boolean canBeBig = true;
	/**
	 * The man is going to sit (in the cafe), so he is given no clothes that do not sit.
	 */
	public boolean requireSit = false;
	public StreetLocation streetLocation;

	public Man(CreatureContext context) {
		super(context);
		name = "man-" + ourNameCounter++;
		vectorScale = 0.35f * getLandscape().getVectorScale();
		animationXSpeed = 1 / (WALK_SPEED * vectorScale);
		animationZSpeed = animationXSpeed / 2;
	}

	public ManBody getManBody() {
		return (ManBody) myBody;
	}

	public void randomise() {
		if (canBeBig && Math.random() < BIG_CHANCE) {
			setIdentityScale(getIdentityScale() * BIG_SCALE);
		}
		setSpeed(WALK_SPEED * vectorScale * RandomUtil.range2(0.8f, 1.2f));
		getManBody().randomise();
	}

	public Weather getWeather() {
		if (myTestWeather != null) return myTestWeather;
		return myLandscape.getStageModel().momentModel.weather;
	}

	/**
	 * Whether the man holds something in his umbrella hand: an umbrella in the rain.
	 */
	protected boolean doNeedUmbrellaHand() {
		Precipitation p = getWeather().sky.precipitation;
		return canHoldUmbrella && p.have() && "rain".equals(p.mode);
	}

	boolean needUmbrellaHand() {
		return doNeedUmbrellaHand();
	}

	protected abstract void doToast();

	@Override
	protected void doTap(RsMotionEvent e) {
		makeTapSound();
		if (myScript instanceof ManCafeScript) doToast();
	}

	/**
	 * Takes the place: its road, its depth (his own when he is already on the street, else a
	 * random one of the street), its x or end of the street, and its direction, and shows him
	 * from the side that direction gives.
	 */
	public void selectStreetLocation(StreetLocation location) {
		streetLocation = location;
		boolean placed = parent != null;
		if (location.direction != 0) setDirection(location.direction);
		Road road = location.road;

		float z = location.z;
		if (Float.isNaN(z)) {
			z = placed ? getZ() : road instanceof Street ? ((Street) road).randomiseZ() : road.z1;
		}
		setZ(z);

		float x = location.x;
		if (road instanceof Avenue) {
			if (Float.isNaN(x)) x = ((Avenue) road).getXForZ(z, getDirection());
		}
		else if (location.anchor == 1 || location.anchor == 2) {
			x = StreetWalkScript.findEdgeX((Street) road, this, location.anchor == 1);
		}
		else if (Float.isNaN(x)) {
			x = placed ? getScreenX() : road.x1 + (float) Math.random() * (road.x2 - road.x1);
		}
		setScreenX(x);
		updateXSpeed();

		if (!placed) myStreetLife.addActor(this);

		int d = getDirection();
		String armature = profileProjection || d == 1 || d == 2 ? ArmatureBody.PROFILE
				: d == 3 ? ArmatureBody.BACK : ArmatureBody.FRONT;
		myBody.selectArmature(armature);
	}
}

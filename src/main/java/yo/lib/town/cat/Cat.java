package yo.lib.town.cat;

import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

/**
 * A cat of the street, built from the "cat" skeleton. A tap makes it meow.
 */
public class Cat extends Creature {
	/**
	 * Walking speed in vector units per second, with the cat's vectorScale as the unit.
	 */
	private static final float WALK_SPEED = 60;

	public Cat(CreatureContext context) {
		super(context);
		name = "cat-" + ourNameCounter++;
		vectorScale = 0.5f * getLandscape().getVectorScale();
		animationXSpeed = 1 / (WALK_SPEED * vectorScale);
		setBody(new CatBody(this, context.getArmatureFactoryCollection().requestArmatureFactory("cat")));
		tapSoundNames = new String[] {"cat-01", "cat-02", "cat-03"};
	}

	public CatBody getCatBody() {
		return (CatBody) myBody;
	}

	public void randomise() {
		getCatBody().randomise();
		setSpeed(WALK_SPEED * vectorScale * RandomUtil.range2(0.7f, 1.3f));
	}

	@Override
	protected void doTap(RsMotionEvent e) {
		makeTapSound();
	}
}

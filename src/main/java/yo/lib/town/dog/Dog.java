package yo.lib.town.dog;

import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

/**
 * A dog of the street, built from the "dog" skeleton. A tap makes it bark.
 */
public class Dog extends Creature {
	/**
	 * Walking speed in vector units per second, with the dog's vectorScale as the unit.
	 */
	private static final float WALK_SPEED = 70;

	public Dog(CreatureContext context) {
		super(context);
		name = "dog-" + ourNameCounter++;
		vectorScale = 0.35f * getLandscape().getVectorScale();
		animationXSpeed = 1 / (WALK_SPEED * vectorScale);
		setBody(new DogBody(this, context.getArmatureFactoryCollection().requestArmatureFactory("dog")));
		tapSoundNames = new String[8];
		for (int i = 0; i < 8; i++) {
			tapSoundNames[i] = "dog-" + StringUtil.zeroPad(i + 1);
		}
	}

	public DogBody getDogBody() {
		return (DogBody) myBody;
	}

	public void randomise() {
		getDogBody().randomise();
		setSpeed(WALK_SPEED * vectorScale * RandomUtil.range2(0.8f, 1.2f));
	}

	@Override
	protected void doTap(RsMotionEvent e) {
		makeTapSound();
	}
}

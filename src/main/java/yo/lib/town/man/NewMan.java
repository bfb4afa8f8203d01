/*
 * Builds a man figure with its own armature body and six numbered laugh sounds. Before the shared
 * randomisation, it picks his role at random from the weather temperature. A bear gets fixed
 * traits instead, and a tap speeds it up rather than giving the usual reaction.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.D;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.creature.CreatureContext;

public class NewMan extends Man {
	
	/**
	 * Each role takes the next counter value from 1, so CAPITALIST is 1 and BIKER is 5.
	 * DEFAULT_ROLE_COUNT is fixed at 6 before BEAR, MOROZ and CLAUS take 6, 7 and 8.
	 */
	private static int ROLE_COUNT = 1;
	public static final int CAPITALIST = ROLE_COUNT++;
	public static final int BUBBA = ROLE_COUNT++;
	public static final int SUMMER_COSTUME = ROLE_COUNT++;
	public static final int SOLDIER = ROLE_COUNT++;
	public static final int BIKER = ROLE_COUNT++;
	private static int DEFAULT_ROLE_COUNT = ROLE_COUNT;
	public static final int BEAR = ROLE_COUNT++;
	public static final int MOROZ = ROLE_COUNT++;
	public static final int CLAUS = ROLE_COUNT++;

	
	public NewMan(CreatureContext localContext) {
		super(localContext);
		ArmatureFactory f = localContext.getArmatureFactoryCollection().requestArmatureFactory("new_man");
		setBody(new NewManBody(this, f));
		tapSoundNames = new String[6];
		for(int i = 0; i < 6; i++)
			tapSoundNames[i] = "man_laugh-" + StringUtil.zeroPad(i + 1);
	}

	@Override
	public void randomise() {
		if (role == BEAR) {
            randomHeight = false;
			profileProjection = true;
			canHoldUmbrella = false;
			tapSoundNames = new String[]{"kalinka"};
			super.randomise();
			return;
        }

		if(randomHeight) {
			float s = getIdentityScale();
			// Grows the figure by up to 10 percent; for example, a random 0.5 gives a factor of
			// 1.05.
			s = (float) (s * (1 + 0.1f * Math.random()));
			setIdentityScale(s);
		}
		
		float t = getWeather().temperature.value;
		
		if (Float.isNaN(t)) {
			D.severe("NewMan temperature is NaN");
		}

		if(role == NO) randomiseRole(t);

		super.randomise();
	}
	
	public void randomiseRole(float t) {
		// The array is sized by DEFAULT_ROLE_COUNT, so BEAR, MOROZ and CLAUS are never drawn here.
		// The capitalist weight comes from t mapped over 15 to 22 and is taken out of the plain
		// role's 0.9. The two summer weights come from t over 20 to 25. A man that must sit gets
		// no capitalist or soldier weight.
		float[] distribution = new float[DEFAULT_ROLE_COUNT];
		distribution[CAPITALIST] = requireSit ? 0.0f : .5f * MathUtil.linearReflection(t, 15, 22, 1, 0);
		distribution[NO] = .9f - distribution[CAPITALIST];
		distribution[SOLDIER] = requireSit ? 0.0f : 0.1f;
		distribution[BUBBA] = MathUtil.linearReflection(t, 20, 25, 0, 1)*.1f;
		distribution[SUMMER_COSTUME] =  MathUtil.linearReflection(t, 20, 25, 0, 1)*.1f;
		distribution[BIKER] = 0.05f;
		
		role = RandomUtil.probabilityIndex(distribution);
	}

	@Override
	protected void doToast() {
		if(!(myScript instanceof ManCafeScript)) {
			D.severe("Man.doToast(), myScript is not ManCafeScript, skipped");
			return;
		}
		
		((ManCafeScript)myScript).requestToast();
	}
	
	@Override
	protected void doTap(RsMotionEvent event) {
		if (role == BEAR)  {
			makeTapSound();
			// Each tap on a bear doubles its current speed.
			setSpeed(getSpeed() * 2);
			updateXSpeed();
		}
		else {
			super.doTap(event);
		}
	}

}

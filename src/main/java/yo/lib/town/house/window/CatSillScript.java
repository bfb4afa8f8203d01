package yo.lib.town.house.window;

import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

/**
 * A cat climbs onto the window sill (from y1 up to y2), sits there a while and jumps down again.
 * A tap on the window then makes it meow (tapSoundName).
 */
public class CatSillScript extends WindowBoxScript {
	private static final float CLIMB_MS = 1000;
	private static final float SIT_MIN_MS = 5000;
	private static final float SIT_MAX_MS = 20000;

	public float y1 = 0;
	public float y2 = 0;
	public String tapSoundName;

	private float myTimeMs;
	private float mySitMs;

	public CatSillScript(WindowBox box) {
		super(box);
	}

	@Override
	protected void doStart() {
		super.doStart();
		tapSoundName = "cat-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 4));
		float w = right - left;
		myMc.setX(left + w / 4 + (float) Math.random() * w / 2);
		myMc.setY(y1);
		myTimeMs = 0;
		mySitMs = RandomUtil.range2(SIT_MIN_MS, SIT_MAX_MS);
	}

	@Override
	protected void doTick(float deltaMs) {
		myTimeMs += deltaMs;
		float up = Math.min(myTimeMs, CLIMB_MS + mySitMs + CLIMB_MS - myTimeMs) / CLIMB_MS;
		up = Math.max(0, Math.min(1, up));
		myMc.setY(y1 + (y2 - y1) * up);
		if (myTimeMs >= CLIMB_MS + mySitMs + CLIMB_MS) finish();
	}
}

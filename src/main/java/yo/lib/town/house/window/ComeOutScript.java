package yo.lib.town.house.window;

import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

/**
 * Someone comes to the window, stays a while and goes away: the figure rises from y1 to y2
 * while it fades in, at a random place between left and right. subjectType is 1 for a man and 2
 * for a woman, which gives the laugh a tap on the window plays (tapSoundName).
 */
public class ComeOutScript extends WindowBoxScript {
	private static final float FADE_MS = 600;
	private static final float STAY_MIN_MS = 3000;
	private static final float STAY_MAX_MS = 15000;

	public int subjectType = 1;
	public boolean flip = false;
	public float symbolScale = 1;
	public float y1 = 0;
	public float y2 = 0;
	public String tapSoundName;

	private float myTimeMs;
	private float myStayMs;

	public ComeOutScript(WindowBox box) {
		super(box);
	}

	@Override
	protected void doStart() {
		super.doStart();
		tapSoundName = subjectType == 2 ? "woman_laugh-01" : "man_laugh-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 7));
		myMc.setScaleX(flip ? -symbolScale : symbolScale);
		myMc.setScaleY(symbolScale);
		float w = right - left;
		myMc.setX(left + w / 4 + (float) Math.random() * w / 2);
		myMc.setY(y1);
		myMc.setAlpha(0);
		myTimeMs = 0;
		myStayMs = RandomUtil.range2(STAY_MIN_MS, STAY_MAX_MS);
	}

	@Override
	protected void doTick(float deltaMs) {
		myTimeMs += deltaMs;
		float shown = Math.min(1, Math.min(myTimeMs, FADE_MS + myStayMs + FADE_MS - myTimeMs) / FADE_MS);
		myMc.setAlpha(Math.max(0, shown));
		myMc.setY(y1 + (y2 - y1) * Math.max(0, Math.min(1, myTimeMs / FADE_MS)));
		if (myTimeMs >= FADE_MS + myStayMs + FADE_MS) finish();
	}
}

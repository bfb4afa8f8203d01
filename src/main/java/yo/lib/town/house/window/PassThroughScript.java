package yo.lib.town.house.window;

/**
 * Someone walks past behind the window, at speed (pixels per second, negative to the left),
 * from one side of the box to the other.
 */
public class PassThroughScript extends WindowBoxScript {
	public float speed = 0;

	public PassThroughScript(WindowBox box) {
		super(box);
	}

	@Override
	protected void doStart() {
		super.doStart();
		myMc.setX(speed > 0 ? left : right);
		myMc.setAlpha(0);
	}

	@Override
	protected void doTick(float deltaMs) {
		float x = myMc.getX() + speed * deltaMs / 1000;
		myMc.setX(x);
		myMc.setAlpha(findEdgeAlpha(x));
		if (speed > 0 ? x >= right : x <= left) finish();
	}
}

package yo.lib.stage.landscape;

import rs.lib.script.Script;

import rs.lib.Projector2d;
import rs.lib.RsDirection;
import rs.lib.actor.Actor2d;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;

/**
 * A moving figure that lives in a landscape, at a depth z seen through a projector: its display
 * scale is its own scale times the projector's scale at its depth, so it shrinks as it goes
 * away. Its x on screen (in its parent's coordinates) is where it stands. It faces its direction
 * (RsDirection: 1 left, 2 right); the content is drawn facing right and is mirrored for left.
 * Its colours, sounds and ticks come from the landscape's stage model.
 */
public class LandscapeActor extends Actor2d {
	protected Script myScript;
	protected Landscape myLandscape;
	protected Projector2d myProjector;

	private float myScale = 1;
	private int myDirection = 2;
	private Rectangle myHitArea;

	public LandscapeActor(Landscape landscape, DisplayObject content) {
		super(content);
		myLandscape = landscape;
	}

	/** The script the actor runs; a new one cancels it. */
	public void runScript(Script script) {
		if (myScript != null && myScript.isRunning()) myScript.cancel();
		myScript = script;
		script.start();
	}

	/** The actor's colour, -1 while it has none (Vehicle keeps its own). */
	public int getColor() {
		return -1;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public void setLandscape(Landscape value) {
		myLandscape = value;
	}

	public Projector2d getProjector() {
		return myProjector;
	}

	public void setProjector(Projector2d value) {
		myProjector = value;
		updateScale();
	}

	@Override
	public void setZ(float value) {
		super.setZ(value);
		// stands on the ground at its depth
		if (myProjector != null) setY(myProjector.projectY(0, value));
		updateScale();
	}

	/**
	 * The projector's scale at the actor's depth, 1 without a projector.
	 */
	public float getZScale() {
		return myProjector == null ? 1 : myProjector.getZScale(myZ);
	}

	/**
	 * The actor's own scale, before the depth scale.
	 */
	public void setScale(float value) {
		myScale = value;
		updateScale();
	}

	public float getScale() {
		return myScale;
	}

	public void setScreenX(float value) {
		setX(value);
	}

	public float getScreenX() {
		return getX();
	}

	public void setDirection(int value) {
		myDirection = value;
		setFlipX(value == 1);
	}

	public int getDirection() {
		return myDirection;
	}

	/**
	 * -1 facing left, 1 facing right.
	 */
	public float getDirectionSign() {
		return RsDirection.getSign(myDirection);
	}

	/**
	 * Measures the content: touches anywhere in a box of its size count as hits, the box standing
	 * on the actor's origin (its feet) and centred on it.
	 */
	public void autoSizeAndHitArea() {
		Point size = new Point();
		DisplayUtil.findSize(myContent, size);
		myHitArea = new Rectangle(-size.x / 2, -size.y, size.x, size.y);
	}

	@Override
	public boolean hitTest(float x, float y) {
		Rectangle r = myHitArea;
		if (r != null && x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height) {
			return true;
		}
		return super.hitTest(x, y);
	}

	private void updateScale() {
		float s = myScale * getZScale();
		setScaleX(s);
		setScaleY(s);
	}
}

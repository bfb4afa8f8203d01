package yo.lib.landscape.airport.runaway;

import rs.lib.actor.Actor2d;
import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.script.Script;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * One plane on the airport: while attached, an actor built from its symbol in the planes sprite
 * tree of the PlanesPart above it (null when the tree has no such symbol), put into the parent
 * part's content, with actor.data holding this part. The plane's "body" takes the colour of
 * things at the runway's distance; its glare "topLight_mc" starts hidden. The script run by
 * runScript pauses with the landscape and is cancelled when the plane is disposed.
 */
public class PlanePart extends LandscapePart {
	private static final float DISTANCE = 250;
	/**
	 * Planes narrower than this (vector units) are small ones, which fly slower.
	 */
	private static final float SMALL_WIDTH = 120;

	private String mySymbolName;
	private Actor2d myActor;
	private DisplayObject myBody;
	private Script myScript;
	private float[] myCt = CtvUtil.createVector();

	public PlanePart(String symbolName) {
		super(null);
		mySymbolName = symbolName;
		myDistance = DISTANCE;
	}

	@Override
	protected void doAttach() {
		PlanesPart planes = findPlanesPart();
		SpriteTree tree = planes == null ? null : planes.getSpriteTree();
		DisplayObject content = tree == null ? null : tree.buildDobForKey(mySymbolName);
		if (content == null) return;
		myActor = new Actor2d(content);
		myActor.data = this;
		myActor.setPlay(isPlay());
		myBody = myActor.getContainer().getChildByName("body");
		if (myBody == null) myBody = content;
		DisplayObject topLight = myActor.getContainer().getChildByName("topLight_mc");
		if (topLight != null) topLight.setVisible(false);
		getContentDob().addChild(myActor);
		updateLight();
	}

	@Override
	protected void doDetach() {
		if (myActor == null) return;
		if (myActor.parent != null) myActor.parent.removeChild(myActor);
		myActor.dispose();
		myActor = null;
		myBody = null;
	}

	@Override
	protected void doDispose() {
		if (myScript != null && myScript.isRunning()) {
			myScript.cancel();
		}
		myScript = null;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myActor != null) myActor.setPlay(value);
		if (myScript != null) myScript.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	public Actor2d getActor() {
		return myActor;
	}

	public boolean isSmall() {
		return myActor != null && myActor.getWidth() < SMALL_WIDTH * getVectorScale();
	}

	/**
	 * Starts the script on this plane, in the landscape's play state.
	 */
	public void runScript(Script script) {
		myScript = script;
		script.setPlay(isPlay());
		script.start();
	}

	private PlanesPart findPlanesPart() {
		LandscapePart p = getParent();
		while (p != null && !(p instanceof PlanesPart)) {
			p = p.getParent();
		}
		return (PlanesPart) p;
	}

	private void updateLight() {
		if (myActor == null) return;
		stageModel.findColorTransform(myCt, myDistance);
		myBody.setColorTransform(myCt);
	}
}

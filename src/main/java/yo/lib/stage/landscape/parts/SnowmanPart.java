package yo.lib.stage.landscape.parts;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.model.YoStageModelDelta;

/**
 * The snowman of the New Year days ("SnowmanSymbol" of the clip "stage/snowman"): it stands while
 * the new-year monitor shows it, or always while DEBUG is on, at the part's scale, lit as snow at
 * its distance.
 */
public class SnowmanPart extends SpriteTreePart {
	public static boolean DEBUG = false;

	private DisplayObjectContainer mySnowman;

	private EventListener onSnowmanVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateContent();
		}
	};

	public SnowmanPart(String name, String anchor) {
		super("stage/snowman", name, anchor);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		stageModel.newYearMonitor.onSnowmanVisibleChange.add(onSnowmanVisibleChange);
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onSnowmanVisibleChange.remove(onSnowmanVisibleChange);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updateContent();
		if ((delta.all || delta.light) && mySnowman != null) updateLight();
	}

	@Override
	protected boolean doNeedContent() {
		return DEBUG || stageModel.newYearMonitor.getShowSnoman();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
		DisplayObjectContainer c = (DisplayObjectContainer) spriteTree.buildDobForKey("SnowmanSymbol");
		if (c == null) return null;
		c.setScaleX(scale);
		c.setScaleY(scale);
		mySnowman = c;
		updateLight();
		return c;
	}

	@Override
	protected void doBeforeRemoveContent() {
		mySnowman = null;
	}

	private void updateLight() {
		setDistanceColorTransform(mySnowman, myDistance, "snow");
	}
}

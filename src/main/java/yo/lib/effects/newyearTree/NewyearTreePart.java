/*
 * Shows the holiday tree as a landscape part only while the new-year monitor says garlands should
 * be shown. The content check runs on garland-visibility changes and on day changes. When content
 * is needed, doCreateContent builds the tree symbol, wraps it in a NewyearTree with this part's
 * scale, distance and play state. doBeforeRemoveContent disposes that wrapper.
 */
package yo.lib.effects.newyearTree;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.parts.SpriteTreePart;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	
	private NewyearTree myTree;
	
	/**
	 * Re-evaluates doNeedContent through updateContent, adding or removing the tree when the
	 * monitor's garland flag changes.
	 */
	private EventListener onGarlandsVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateContent();			
		}
	};
	
	public NewyearTreePart(float distance, String styleName, String subclass) {
		super("stage/newyearTree", styleName, subclass);
		myDistance = distance;
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}
	
	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		// Unhooks the monitor before the base detach, mirroring the order in doAttach.
		super.doDetach();
	}	

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.day) updateContent();
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		// The tree exists only while content is shown, so play changes without content are
		// ignored.
		if(myTree != null)
			myTree.setPlay(isPlay);
	}

	@Override
	protected boolean doNeedContent() {
		return getLandscape().getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
		spriteTree.getBaseTexture().filtering = 2;

		DisplayObjectContainer c = (DisplayObjectContainer)spriteTree.buildDobForKey("NewyearTreeSymbol");

		// A missing symbol yields no content, and no tree is created.
		if(c == null) return null;

		myTree = new NewyearTree(getLandscape(), c);

		c.setScaleX(scale);
		c.setScaleY(scale);

		myTree.distance = myDistance;
		// Syncs the garland with the part's current play state, because later changes arrive only
		// through doPlay.
		myTree.setPlay(isPlay());
		return c;
	}

	@Override
	protected void doAfterAddContent() {
	}

	@Override
	protected void doBeforeRemoveContent() {
		// Releases the tree's stage-model and tap listeners before the content is removed.
		myTree.dispose();
		myTree = null;
	}

}

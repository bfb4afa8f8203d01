package yo.lib.stage.landscape.parts;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.LandscapePart;

/**
 * A part that shows content built from a sprite tree of the clip folder ("&lt;clipDir&gt;/&lt;sprite
 * tree path&gt;") only while it is needed: updateContent() asks doNeedContent(), loads the tree on
 * first need, puts the content that doCreateContent() builds into the part's display object, and
 * takes it away again (doBeforeRemoveContent() first) when no longer needed or on detach.
 */
public class SpriteTreePart extends LandscapePart {
	/**
	 * Scale that subclasses give their content.
	 */
	public float scale = 1;

	private String mySpriteTreePath;
	private SpriteTree mySpriteTree;
	private SimpleSpriteTreeLoadTask myLoadTask;
	private DisplayObjectContainer myContent;

	private EventListener onLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			SimpleSpriteTreeLoadTask task = (SimpleSpriteTreeLoadTask) ((TaskEvent) e).getTask();
			task.onFinishSignal.remove(this);
			if (task != myLoadTask) return;
			myLoadTask = null;
			mySpriteTree = task.getSpriteTree();
			if (mySpriteTree != null) {
				updateContent();
			}
		}
	};

	public SpriteTreePart(String spriteTreePath, String name, String anchor) {
		super(name, anchor);
		mySpriteTreePath = spriteTreePath;
	}

	protected boolean doNeedContent() {
		return true;
	}

	/**
	 * The content to show, by default a new copy of the whole tree; null shows nothing.
	 */
	protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
		String rootName = spriteTree.requestRoot().name;
		return rootName == null ? null : (DisplayObjectContainer) spriteTree.buildDobForKey(rootName);
	}

	protected void doAfterAddContent() {
	}

	protected void doBeforeRemoveContent() {
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		removeContent();
	}

	@Override
	protected void doDispose() {
		if (myLoadTask != null) {
			myLoadTask.onFinishSignal.remove(onLoadFinish);
			myLoadTask.cancel();
			myLoadTask = null;
		}
		if (mySpriteTree != null) {
			mySpriteTree.dispose();
			mySpriteTree = null;
		}
	}

	protected final void updateContent() {
		if (!isAttached()) return;
		boolean need = doNeedContent();
		if (need && myContent == null) {
			if (mySpriteTree != null) {
				addContent();
			}
			else if (myLoadTask == null) {
				String path = stageModel.clipDir + "/" + mySpriteTreePath;
				myLoadTask = new SimpleSpriteTreeLoadTask(getLandscape().getYoStage().getRenderer(), path);
				myLoadTask.onFinishSignal.add(onLoadFinish);
				myLoadTask.start();
			}
		}
		else if (!need && myContent != null) {
			removeContent();
		}
	}

	private void addContent() {
		DisplayObjectContainer content = doCreateContent(mySpriteTree);
		if (content == null) return;
		myContent = content;
		((DisplayObjectContainer) getDob()).addChild(content);
		doAfterAddContent();
	}

	private void removeContent() {
		if (myContent == null) return;
		doBeforeRemoveContent();
		DisplayObjectContainer content = myContent;
		myContent = null;
		content.dispose();
	}
}

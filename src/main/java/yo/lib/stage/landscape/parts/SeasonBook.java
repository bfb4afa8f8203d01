package yo.lib.stage.landscape.parts;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.IHitPointChecker;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A part whose content is the sprite tree of the current season: the texture folder's
 * "&lt;season sprite tree name&gt;_&lt;season id&gt;" (the part's name when no tree name is given).
 * The tree of the season at start comes with the landscape's preload; when the day brings
 * another season, that season's tree loads (the landscape counts it as a season load) and takes
 * the old one's place, the child parts moving over to it. The root of the tree is the content
 * that the child parts find their display objects in.
 */
public class SeasonBook extends LandscapePart implements IHitPointChecker {
	protected SpriteTree mySeasonSpriteTree;

	private String mySeasonSpriteTreeName;
	/**
	 * The season whose tree is shown, or is loading with the preload.
	 */
	private String mySeasonKey;
	private SpriteTreeLoadTask myPreloadTask;
	private SpriteTreeLoadTask mySeasonLoadTask;
	private String myLoadingSeasonKey;
	private DisplayObjectContainer myRoot;

	/**
	 * Every season load that was started ends here, cancelled ones too, so the landscape's count
	 * of season loads comes back to zero.
	 */
	private Task.OnFinishListener onSeasonLoadFinish = new Task.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			SpriteTreeLoadTask task = (SpriteTreeLoadTask) e.getTask();
			Landscape landscape = myLandscape;
			if (task == mySeasonLoadTask) {
				mySeasonLoadTask = null;
				SpriteTree tree = task.getSpriteTree();
				if (tree != null) {
					mySeasonKey = myLoadingSeasonKey;
					selectTree(tree);
				}
			}
			landscape.notifyOnSeasonLoadFinish(task);
		}
	};

	public SeasonBook(String name) {
		this(name, null);
	}

	public SeasonBook(String name, String seasonSpriteTreeName) {
		super(name);
		mySeasonSpriteTreeName = seasonSpriteTreeName != null ? seasonSpriteTreeName : name;
	}

	/**
	 * The season whose tree to show: the stage's season, summer while it is unknown.
	 */
	protected String findSeasonKey() {
		String seasonId = getLandscape().getStageModel().getDay().getSeasonId();
		return seasonId != null ? seasonId : SeasonMap.SEASON_SUMMER;
	}

	protected SpriteTreeLoadTask createSeasonLoadTask(String seasonKey) {
		Landscape landscape = getLandscape();
		String path = landscape.getTextureDir() + "/" + mySeasonSpriteTreeName + "_" + seasonKey;
		return new SimpleSpriteTreeLoadTask(landscape.getYoStage().getRenderer(), path);
	}

	/**
	 * Runs while attached, before the old season's content leaves.
	 */
	protected void doBeforeDetachSeason() {
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		mySeasonKey = findSeasonKey();
		myPreloadTask = createSeasonLoadTask(mySeasonKey);
		task.add(myPreloadTask);
	}

	@Override
	protected void doStart() {
		takePreload();
	}

	@Override
	protected void doAttach() {
		takePreload();
		if (mySeasonSpriteTree != null) {
			myRoot = mySeasonSpriteTree.requestRoot();
			((DisplayObjectContainer) getDob()).addChild(myRoot);
			myContentDob = myRoot;
		}
		updateSeason();
	}

	@Override
	protected void doDetach() {
		if (myRoot != null) {
			if (myRoot.parent != null) myRoot.parent.removeChild(myRoot);
			myRoot = null;
		}
		myContentDob = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateSeason();
		}
	}

	@Override
	protected void doDispose() {
		if (mySeasonLoadTask != null) {
			SpriteTreeLoadTask task = mySeasonLoadTask;
			mySeasonLoadTask = null;
			task.cancel();
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
	}

	/**
	 * x and y in the coordinates of the land: true on a visible part of the season's content.
	 */
	@Override
	public boolean hitTestPoint(float x, float y) {
		if (myRoot == null || getDob() == null) return false;
		Point p = new Point(x, y);
		getDob().parentToLocal(p, p);
		myRoot.parentToLocal(p, p);
		return myRoot.hitTest(p.x, p.y);
	}

	private void takePreload() {
		if (myPreloadTask == null || !myPreloadTask.isFinished()) return;
		mySeasonSpriteTree = myPreloadTask.getSpriteTree();
		myPreloadTask = null;
	}

	private void updateSeason() {
		if (myPreloadTask != null) return;
		String key = findSeasonKey();
		String loadingKey = mySeasonLoadTask != null ? myLoadingSeasonKey : mySeasonKey;
		if (RsUtil.equal(key, loadingKey)) return;
		// the newer load counts before the older one ends, so the count does not pass zero
		SpriteTreeLoadTask oldTask = mySeasonLoadTask;
		SpriteTreeLoadTask task = createSeasonLoadTask(key);
		mySeasonLoadTask = task;
		myLoadingSeasonKey = key;
		task.onFinishCallback = onSeasonLoadFinish;
		myLandscape.notifyOnSeasonLoadStart();
		if (oldTask != null) {
			oldTask.cancel();
		}
		task.start();
	}

	/**
	 * The new tree replaces the shown one; attached, the child parts move over to its root.
	 */
	private void selectTree(SpriteTree tree) {
		SpriteTree oldTree = mySeasonSpriteTree;
		if (myIsAttached) {
			doBeforeDetachSeason();
			setContentDob(null);
			if (myRoot != null && myRoot.parent != null) myRoot.parent.removeChild(myRoot);
		}
		mySeasonSpriteTree = tree;
		if (oldTree != null) {
			oldTree.dispose();
		}
		if (myIsAttached) {
			myRoot = tree.requestRoot();
			((DisplayObjectContainer) getDob()).addChild(myRoot);
			setContentDob(myRoot);
		}
		else {
			myRoot = null;
		}
	}
}

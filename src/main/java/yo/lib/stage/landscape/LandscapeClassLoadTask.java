package yo.lib.stage.landscape;

import yo.lib.stage.YoStage;

/**
 * Loads a landscape registered under an id. It looks up the info, creates the landscape class by
 * reflection through its no-argument constructor, initialises it and queues its preload task as a
 * child of this task.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {
	
	private String myLandscapeId = null;
	public LandscapeClassLoadTask(YoStage yoStage, String landscapeId) {
		super(yoStage, landscapeId);
		myLandscapeId = landscapeId;
		myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		if(info == null) {
			errorFinish(new Exception("Not found, id=" + myLandscapeId));
			return;
		}
		
		Class<Landscape> c = info.getLandscapeClass();
		// For the sky landscape class this method creates no instance and adds no preload task.
		if((Class<?>) c == SkyLandscape.class)  {
			return;
		}
		try {
			landscape = c.newInstance();
		} catch (InstantiationException e) {
			// The task is marked failed first; the exception is then rethrown unchecked, so doInit
			// does not return normally.
			errorFinish(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			errorFinish(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		landscape.init(myYoStage, info);
		add(landscape.createPreloadTask(myYoStage), true);
		
	}
}

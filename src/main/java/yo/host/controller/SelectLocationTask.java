package yo.host.controller;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * Switches the stage to a location: loads the location's landscape, then sets the location on the stage's moment
 * model and shows the landscape (the stub sky when it could not load, with the error on the stage). A location the
 * program has no details of yet (a link to any place) gets them from the server first; when the server does not
 * know it, the task ends with that error and the stage stays as it was. GL thread.
 */
public class SelectLocationTask extends CompositeTask {
	private final YoStage myStage;
	private final String myAbstractId;
	private LandscapeLoadTask myLandscapeLoadTask;

	private EventListener onInfoLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)e).getTask();
			task.onFinishSignal.remove(this);
			if (task.isCancelled() || isFinished()) return;
			if (task.getError() != null) {
				errorFinish(task.getError());
				return;
			}
			addLandscapeLoadTask();
		}
	};

	public SelectLocationTask(YoStage stage, String abstractId) {
		myStage = stage;
		myAbstractId = abstractId;
		setName("SelectLocationTask, id=" + abstractId);
	}

	/**
	 * The location id as given, e.g. "#home", not resolved.
	 */
	public String getAbstractId() {
		return myAbstractId;
	}

	@Override
	protected void doInit() {
		String resolvedId = Host.geti().getModel().getLocationManager().resolveId(myAbstractId);
		if (LocationInfoCollection.geti().get(resolvedId) == null) {
			ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(resolvedId));
			// heard before the composite hears it, so the landscape joins before the composite looks for the end
			infoTask.onFinishSignal.add(onInfoLoadFinish);
			add(infoTask, true);
			return;
		}
		addLandscapeLoadTask();
	}

	private void addLandscapeLoadTask() {
		Host host = Host.geti();
		String landscapeId = host.getLandscapeStringForLocationId(myAbstractId);
		myLandscapeLoadTask = host.createLandscapeLoadTask(myStage, landscapeId);
		add(myLandscapeLoadTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (isCancelled() || getError() != null) return;
		Location location = myStage.getStageModel().momentModel.location;
		location.setLocationId(myAbstractId);
		Exception error = myLandscapeLoadTask.getError();
		myStage.setLandscapeError(error);
		myStage.selectLandscape(error == null ? myLandscapeLoadTask.landscape : null);
	}
}

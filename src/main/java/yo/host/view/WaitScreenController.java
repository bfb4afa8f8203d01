package yo.host.view;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Runs the tasks that change what the stage shows (a location switch, a landscape switch) one after another behind
 * the wait screen: before a task starts the screen covers the stage (fading in, or at once), and when the last task
 * has finished it fades out. Tasks wait until start(). GL thread.
 */
public class WaitScreenController {
	public String name;
	private final PixiRenderer myRenderer;
	private final WaitScreen myView;
	private final ArrayList<Task> myTasks = new ArrayList<Task>();
	private final ArrayList<Boolean> myFadeIns = new ArrayList<Boolean>();
	private Task myCurrentTask;
	private boolean myIsStarted = false;
	private boolean myIsRunNextPending = false;

	private EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Task task = ((TaskEvent)e).getTask();
			task.onFinishSignal.remove(this);
			myRenderer.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					afterTask();
				}
			});
		}
	};

	public WaitScreenController(PixiRenderer renderer) {
		myRenderer = renderer;
		myView = new WaitScreen(Host.geti().getModel().getLocationManager());
	}

	public WaitScreen getView() {
		return myView;
	}

	public void start() {
		if (myIsStarted) return;
		myIsStarted = true;
		if (!myTasks.isEmpty()) runNext();
	}

	/**
	 * Queues the task; with fadeIn the screen fades in before the task starts, else it covers the stage at once. The
	 * task starts on a later turn of the thread, so the caller can finish setting it up (its finish callback).
	 */
	public void addTask(Task task, boolean fadeIn) {
		myTasks.add(task);
		myFadeIns.add(fadeIn);
		if (!myIsStarted || myCurrentTask != null || myIsRunNextPending) return;
		myIsRunNextPending = true;
		myRenderer.getThreadController().queueEvent(new Runnable() {
			@Override
			public void run() {
				myIsRunNextPending = false;
				if (myCurrentTask == null && !myTasks.isEmpty()) runNext();
			}
		});
	}

	private void runNext() {
		final Task task = myTasks.remove(0);
		boolean fadeIn = myFadeIns.remove(0);
		myCurrentTask = task;
		if (fadeIn) {
			myView.fadeIn(new WaitScreen.FinishCallback() {
				@Override
				public void onFinish(boolean cancelled) {
					startTask(task);
				}
			});
		} else {
			myView.fadeIn(null);
			myView.setAlpha(1);
			startTask(task);
		}
	}

	private void startTask(Task task) {
		// a task cancelled while it waited is over already
		if (task.isFinished()) {
			afterTask();
			return;
		}
		task.onFinishSignal.add(onTaskFinish);
		task.start();
	}

	/**
	 * The next task runs, or, after the last one, the screen fades out.
	 */
	private void afterTask() {
		myCurrentTask = null;
		if (myTasks.isEmpty()) myView.fadeOut(null);
		else runNext();
	}
}

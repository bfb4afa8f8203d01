/*
 * Base for timer-driven capture scripts. start() pauses the timer, runs the doInit hook, then
 * resumes play only after several deferred passes. Subclasses call selectLandscapeAndSeason, which
 * waits for the landscape task and any season load. It then sets up video capture and calls the
 * doSeasonReady hook, after which the subclasses' doTick runs the capture.
 */
package yo.app.videoCapture;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.TimerScript;
import rs.lib.task.Task;
import rs.lib.thread.Deferrer;
import rs.lib.thread.RsThreadManager;

import yo.app.App;
import yo.app.model.AppModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class VideoCaptureScript extends TimerScript {
	
	protected VideoCaptureController myHost;
	private String myPendingSeasonId;
	/**
	 * Wall-clock time at which play resumed, set by the last deferred runnable in start().
	 */
	protected float myStartMs;

	public VideoCaptureScript(VideoCaptureController host) {
		myHost = host;
	}
	
	public void start() {
		super.start();
		// Play stays off until the deferred chain below finishes, so no ticks run while doInit's
		// changes are still settling.
		setPlay(false);
		doInit();
		// start playing only after several deferred passes
		final Deferrer deferrer = RsThreadManager.getCurrentThreadController().getDeferrer();
		// Pending deferred work is flushed now and again in the first callback. The five nested
		// invokeLater calls put the resume at least five deferred passes after doInit.
		deferrer.apply();
		deferrer.invokeLater(new Runnable() {
			@Override
			public void run() {
				deferrer.apply();
				deferrer.invokeLater(new Runnable() {
					@Override
					public void run() {
						deferrer.invokeLater(new Runnable() {
							@Override
							public void run() {
								deferrer.invokeLater(new Runnable() {
									@Override
									public void run() {
										deferrer.invokeLater(new Runnable() {
											@Override
											public void run() {
												myStartMs = System.currentTimeMillis();
												setPlay(true);
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}

	protected void doInit() {}
	
	protected void selectLandscapeAndSeason(String landscapeId, String seasonId) {
        App app = myHost.getApp();
        // Stored before the landscape task starts, because onLandscapeReady may read it later,
        // from the task's finish signal.
        myPendingSeasonId = seasonId;
        Task t = null;
        if (landscapeId != null) t = app.atomicSelectLandscape(landscapeId, true);
        // A null landscape id or a null task leaves nothing to wait for, so the ready path runs at
        // once.
        if (t != null) {
        	t.onFinishSignal.add(onLandscapeSelectFinish);
        } else {
        	onLandscapeReady();
        }
    }
	
	private EventListener onLandscapeSelectFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onLandscapeReady();
		}
	};
	
	private void onLandscapeReady() {
		App app = myHost.getApp();
		if (myPendingSeasonId != null) {
			AppModel m = app.getModel();
			Location location = m.getLocation();
			MomentModel momentModel = m.getMomentModel();
            // Set once the landscape is in place; a null pending season leaves the season
            // unchanged.
            momentModel.day.setDebugSeasonId(myPendingSeasonId);
		}
		YoStage stage = app.getView().screen.yostage;
        stage.getStageModel().apply();

        final Landscape landscape = stage.getLandscape();
        // While the season is still loading, a one-shot listener removes itself before continuing,
        // so onSeasonReady runs once per load.
        if (landscape.isSeasonLoading()) {
        	landscape.onSeasonLoadFinish.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.remove(this);
					onSeasonReady();
				}
			});
        } else onSeasonReady();
	}
	
	private void onSeasonReady() {
		YoStage v = myHost.getApp().getView().screen.yostage;
		Landscape landscape = v.getLandscape();
		// Every subclass gets video capture set up in daySwipe mode before its doSeasonReady hook
		// runs.
		landscape.setupVideoCapture("daySwipe");
		doSeasonReady();
	}
	
	protected void doSeasonReady() {}

}

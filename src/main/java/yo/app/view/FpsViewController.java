/*
 * Puts a small fps label over the main screen's content while the debug options ask for it.
 * start() makes the timer, listens for option changes and calls update(). update() reads the flag,
 * creates the label on the first show in the top right of main_content, shows or hides it, and
 * starts or stops the timer. Each tick writes the renderer's measured rate, as in "fps 60", and
 * dispose() removes the label from its layout.
 */
package yo.app.view;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.R;
import yo.app.activity.MobileFragment;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;

/**
 * Shows, while the debug options ask for it, the frames per second that the renderer measures in the top right
 * corner of the main screen, renewed every UPDATE_MS. Main thread.
 */
public class FpsViewController {
	private static final long UPDATE_MS = 1000;

	private MobileFragment myFragment;
	private TextView myView;
	private Timer myTimer;

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myView.setText("fps " + myFragment.getApp().getView().getRenderer().getMeasuredFps());
		}
	};

	public FpsViewController(MobileFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myTimer = new Timer(UPDATE_MS);
		myTimer.onTick.add(onTick);
		Options.geti().onChange.add(onOptionsChange);
		update();
	}

	public void dispose() {
		// Needs start() to have run, since myTimer is made there.
		Options.geti().onChange.remove(onOptionsChange);
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		if (myView != null) {
			((RelativeLayout) myView.getParent()).removeView(myView);
			myView = null;
		}
	}

	private void update() {
		boolean visible = OptionsDebug.isFpsCounterVisible();
		// Created on the first request to show; while the flag stays off no label exists.
		if (visible && myView == null) {
			myView = new TextView(myFragment.getActivity());
			myView.setTextColor(Color.WHITE);
			// A half-transparent black backing keeps the white text readable over the scene.
			myView.setBackgroundColor(0x80000000);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// main_content has to be a RelativeLayout for the cast and the alignment rules to
			// work.
			RelativeLayout content = (RelativeLayout) myFragment.getMyView().findViewById(R.id.main_content);
			content.addView(myView, params);
		}
		// Never shown yet, so there is no label to hide and no timer to stop.
		if (myView == null) return;
		myView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			myTimer.start();
		} else {
			myTimer.stop();
		}
	}
}

/*
 * Runs a two-button prompt whose view is built on the first start() and reused afterwards, shown
 * on start and hidden on finish. start() and cancel() ignore calls in the wrong state: a second
 * start() while the prompt runs does nothing, and cancel() when idle dispatches nothing. Every end
 * goes through finish(), which sets the result before onFinish is dispatched.
 */
package yo.app.view.screen;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;

/**
 * Asks what to do with a ringing alarm: "Snooze" ends the prompt with result RESULT_SNOOZE, "Dismiss" with
 * RESULT_DISMISS, cancel() with RESULT_NONE; onFinish tells of the end, the result stays readable. While the prompt
 * runs its view is visible in the screen's HUD. GL thread.
 */
public class AlarmPromptController {
	public static final int RESULT_NONE = 0;
	public static final int RESULT_SNOOZE = 1;
	public static final int RESULT_DISMISS = 2;

	public Signal onFinish = new Signal();
	public int result = RESULT_NONE;

	private AppScreen myHost;
	private RsFlowContainer myView;
	private RsButton mySnoozeButton;
	private RsButton myDismissButton;
	private boolean myIsRunning = false;

	private EventListener onButtonAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Both buttons share this listener, and any target other than the snooze button counts
			// as dismiss.
			finish(e.getTarget() == mySnoozeButton ? RESULT_SNOOZE : RESULT_DISMISS);
		}
	};

	public AlarmPromptController(AppScreen host) {
		myHost = host;
	}

	public void start() {
		if (myIsRunning) return;
		myIsRunning = true;
		// Clears the previous prompt's result, so nothing stale is read while this one runs.
		result = RESULT_NONE;
		if (myView == null) createView();
		myView.setVisible(true);
		myHost.invalidate();
	}

	public void cancel() {
		if (!myIsRunning) return;
		finish(RESULT_NONE);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * Null until the first prompt.
	 */
	public RsControl getView() {
		return myView;
	}

	private void finish(int value) {
		// The prompt is marked stopped and hidden before the dispatch, so a listener may start a
		// new prompt from onFinish and its view stays visible.
		myIsRunning = false;
		result = value;
		myView.setVisible(false);
		myHost.invalidate();
		onFinish.dispatch(null);
	}

	private void createView() {
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(FlowLayout.CENTER);
		myView = new RsFlowContainer(layout);
		myView.name = "alarmPrompt";
		RsButton title = new RsButton();
		title.setAlphaSchemeId("alpha");
		title.setColorSchemeId("color");
		// The title is a disabled, non-interactive button that serves as a label styled like the
		// two real buttons.
		title.setEnabled(false);
		title.setInteractive(false);
		title.setText(RsLocale.get("Alarm"));
		myView.addChild(title);
		RsFlowContainer row = new RsFlowContainer(new HorizontalLayout());
		mySnoozeButton = createButton(RsLocale.get("Snooze"));
		row.addChild(mySnoozeButton);
		myDismissButton = createButton(RsLocale.get("Dismiss"));
		row.addChild(myDismissButton);
		myView.addChild(row);
	}

	private RsButton createButton(String text) {
		RsButton b = new RsButton();
		b.setAlphaSchemeId("alpha");
		b.setColorSchemeId("color");
		b.setText(text);
		b.onAction.add(onButtonAction);
		return b;
	}
}

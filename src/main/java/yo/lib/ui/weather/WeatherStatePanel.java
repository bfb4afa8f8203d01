/*
 * Runs a fading status panel that reports the weather load state of a moment model. It can show
 * "Updating weather...", an update error with a Reload button, an expiry warning, or a short
 * update-time notice after a load ends, and below that a station details line. Model changes, new
 * load tasks and each task's start and finish signals all lead into update, which chooses the
 * label text and fades the panel in or out. A single Timer keeps the update-time notice shown for
 * NOTIFICATION_DELAY, or for the longer manual delay when the finished load was forced. Touch
 * handling dispatches onAction when a press is released over the panel.
 */
package yo.lib.ui.weather;

import java.util.List;

import rs.lib.D;
import rs.lib.controls.IPressable;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherStatePanel extends RsSkinnedContainer {

	/**
	 * Notice duration after a forced (manual) reload, against NOTIFICATION_DELAY for ordinary
	 * loads.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;

	private static final long NOTIFICATION_DELAY = 1000;
	private RsButton myDetailsButton;
	
	private Sprite myPencilIcon;
	
	/**
	 * Reload always asks for a forced load; isForcedWeatherUpdate later looks for the force flag
	 * in the request to choose the longer notice.
	 */
	private EventListener onReloadAction = new EventListener() {
		public void onEvent(Event e)
		{
			boolean force = true;
			myMomentModel.location.weather.reload(force);
		}
	};

	private RsFlowContainer myHorizontalContainer;

	private RsButton myLabelButton;
	
	private RsButton myReloadButton;
	/**
	 * Refreshes only when the delta flags all fields or the weather.
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)(((DeltaEvent)e).delta);
			if (delta.all || delta.weather) {
				update();
			}
		}
	};

	
	/**
	 * Hooks each newly launched load task so that its start and finish also refresh the panel.
	 */
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			task.onStartSignal.add(onWeatherTaskStart);
			task.onFinishSignal.add(onWeatherTaskFinish);
			task.onProgressSignal.add(onWeatherTaskProgress);
			update();
		}
	};

	private EventListener onWeatherTaskStart = new EventListener() {
		public void onEvent(Event event) {
			update();
		}
	};

	private Timer myNotificationTimer;

	/**
	 * After doDispose the timer is null, so finish events that arrive late are ignored.
	 */
	private EventListener onWeatherTaskFinish = new EventListener() {
		public void onEvent(Event event) {
			if (myNotificationTimer == null) {
				return;
			}
			// The finished task is cast to CompositeTask, so a task of any other type here throws
			// ClassCastException.
			CompositeTask task = (CompositeTask)((TaskEvent)event).getTask();
			boolean forcedUpdate = isForcedWeatherUpdate(task);
			myWasManualUpdate = forcedUpdate;
			myNotificationTimer.setDelay(myWasManualUpdate ? MANUAL_UPDATE_NOTIFICATION_DELAY : NOTIFICATION_DELAY);
			// The timer is restarted before update runs, so isRunning is already true and update
			// shows the update-time notice.
			myNotificationTimer.reset();
			myNotificationTimer.start();
			update();
		}
	};
	
	private EventListener onWeatherTaskProgress = new EventListener() {
		public void onEvent(Event event) {
		}
	};

	private EventListener tickNotification = new EventListener() {
		public void onEvent(Event event) {
			update();
		}
	};
	
	public Signal onAction = new Signal();

	public boolean showWeatherExpiredWarning = true;
	
	private EventListener handleMotion = new EventListener() {
		
		@Override
		public void onEvent(Event e)
		{
			RsMotionEvent me = (RsMotionEvent) e;
			me.transparent = true;
			if (me.isDown()) {
				onTouchBegan(me);
			}
			else if (me.isMove()) {
				onTouchMove(me);
			}
			else if (me.isUp()) {
				onTouchEnd(me);
			}
			
		}
	};
	private boolean myIsEditable = false;

	private boolean myWasManualUpdate = false;

	private MomentModel myMomentModel;
	
	/**
	 * The root is a vertical flow container: the horizontal row holding the label and Reload
	 * buttons is added here, and doInit adds the details button beneath it.
	 */
	public WeatherStatePanel(MomentModel container)
	{
		super(
			new RsFlowContainer(
				createRootLayout()
			)
		);
		
		myMomentModel = container;
		this.name = "weatherStatePanel";
		HorizontalLayout layout = new HorizontalLayout();
		layout.setVerticalAlign(2);
		
		myHorizontalContainer = new RsFlowContainer(layout);
		myHorizontalContainer.setSkipInvisible(true);
		getContent().addChild(myHorizontalContainer);

		RsButton button = new RsButton();
		button.touchTransparent = true;
		
		button.name = "yo-transparent-button";
		button.setAlphaSchemeId("alpha");
		button.setColorSchemeId("color");
		button.init();
	
		// Placeholder text; update overwrites it before the panel becomes visible.
		button.requestLabel().setText("Test...");

		button.setInteractive(false);
		
		myLabelButton = button;

		myHorizontalContainer.addChild(myLabelButton);
		myLabelButton.validate();

		button = new RsButton();
		button.touchTransparent = true;
		button.setAlphaSchemeId("alpha");
		button.setColorSchemeId("color");
		
		myReloadButton = button;
		myReloadButton.name = "yo-transparent-button";
		myReloadButton.setText(RsLocale.get("Reload"));
		myReloadButton.onAction.add(onReloadAction); 
		myHorizontalContainer.addChild(myReloadButton);

		myMomentModel.onChange.add(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
		
		// A task that already exists at construction gets only its finish and progress hooks, not
		// the start hook.
		Task task = myMomentModel.location.weather.getWeatherLoadTask();
		if (task != null) {
			task.onFinishSignal.add(onWeatherTaskFinish);
			task.onProgressSignal.add(onWeatherTaskProgress);
		}
		
		// The tick listener that refreshes the panel when the notice ends is attached only while
		// the panel is on stage.
		myNotificationTimer = new Timer(NOTIFICATION_DELAY, 1);
		// The panel starts hidden and transparent; update fades it in when there is something to
		// report.
		this.setVisible(false);
		this.setAlpha(0);
	}
	
	private static VerticalLayout createRootLayout()
	{
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(5);
		return layout;
	}

	@Override
	public void doDispose()
	{
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
		myNotificationTimer.stop();
		// Nulling the timer is what makes onWeatherTaskFinish return early from this point on.
		myNotificationTimer = null;
		super.doDispose();
	}
	
	@Override
	protected void doInit()
	{
		// Needs the stage for the theme's font style; the details button starts hidden and shows
		// the pencil icon only if the panel is already editable.
		UiManager um = stage.getUiManager();
		
		RsButton button = new RsButton();
		
		button.name = "yo-transparent-button";
		button.touchTransparent = true;
		button.setAlphaSchemeId("alpha");
		button.setColorSchemeId("color");
		button.init();
	
		button.setPaddingTop(0);
		button.setMinHeight(0);
		
		button.requestLabel().setStyle(um.theme.getSmallFontStyle());
		button.setInteractive(false);
	
		Sprite pencil = YoLibrary.getThreadInstance().uiAtlas.createImage("pencil");
		myPencilIcon = pencil;
		
		myPencilIcon.setScaleX(0.8f);
		myPencilIcon.setScaleY(0.8f);
		button.setIconAlign(RsButton.ICON_ALIGN_RIGHT);
		
		myDetailsButton = button;
		
		button.setVisible(false);
		button.setDefaultIcon(myIsEditable ? myPencilIcon : null);
		button.validate();
		
		this.getContent().addChild(button);
		
	}
	
	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		float dpiScale = stage.getUiManager().dpiScale;
		HorizontalLayout layout = (HorizontalLayout)myHorizontalContainer.getLayout();
		// The gap between label and Reload scales with density, e.g. dpiScale 1.5 gives 30.
		layout.setGap(dpiScale * 20);
		myNotificationTimer.onTick.add(tickNotification);
		this.onMotion.add(handleMotion);
	}
	
	@Override
	protected void doStageRemoved()
	{
		myNotificationTimer.onTick.remove(tickNotification);
		super.doStageRemoved();
		this.onMotion.remove(handleMotion);
	}

	/**
	 * Walks the task tree depth-first: ThreadSwitchTask wrappers are unwrapped, composites are
	 * searched recursively, and every other child is cast to WeatherLoadTask. The result is true
	 * if any leaf request forced the update; an empty composite gives false.
	 */
	private boolean isForcedWeatherUpdate(CompositeTask task)
	{
		List<Task> children = task.getChildren();
		int n = children.size();
		boolean yes = false;
		for (int i = 0; i < n; i++) {
			Task child = children.get(i);
			if (child instanceof ThreadSwitchTask) {
				child = ((ThreadSwitchTask)child).getTarget();
			}
			if (child instanceof CompositeTask) {
				if (isForcedWeatherUpdate((CompositeTask)child)) {
					yes = true;
				}
			}
			else {
				WeatherLoadTask wlt = (WeatherLoadTask)child;
				if (wlt.getRequest().getForceUpdate()) {
					yes = true;
				}
			}
		}
		
		return yes;
	}

	/**
	 * Chooses one message by priority: a running task, then an error, then expiry (when
	 * showWeatherExpiredWarning is set), then a running notice timer, then in debug builds the
	 * pressed state.
	 */
	public void update() {
		boolean visible = false;
		
		MomentModel momentModel = myMomentModel;
		Weather weather = myMomentModel.weather;
		Task task = momentModel.location.weather.getWeatherLoadTask();
		
		// Reload is offered only when there is an error and no task object at all.
		myReloadButton.setVisible(weather.getError() != null && task == null);
		
		myHorizontalContainer.invalidateAll();
		
		boolean taskIsRunning = task != null && !task.isFinished();
		
		if (taskIsRunning) {
			myLabelButton.getLabel().setText(RsLocale.get("Updating weather") + "...");
			myLabelButton.setDefaultIcon(null);
			visible = true;
		}
		else {
			if (weather.getError() != null) {
				myLabelButton.getLabel().setText(RsLocale.get("Update error"));
				visible = true;
			}
			else {
				if (weather.isExpired() && showWeatherExpiredWarning) {
					myLabelButton.getLabel().setText(RsLocale.get("Weather expired") + "\n" + WeatherUtil.formatUpdateTime(weather));
					visible = true;
				}
				else if (myNotificationTimer.isRunning()) {
					myLabelButton.getLabel().setText(WeatherUtil.formatUpdateTime(weather));
					visible = true;
				}
				else if (D.debug) {
					visible = myIsPressed;
				}
				
			}
		}
		
		// When the panel is hidden and would stay hidden, it does nothing; when it is visible and
		// should hide, it carries on so the fade-out can run.
		if (!visible && !this.isVisible()) {
			return;
		}
		
		if (myDetailsButton != null) {
			boolean dvisible = false;
			// The station comes from the location info and otherwise from its server info; details
			// are shown only when no load is running, the source is "current", and a station is
			// known.
			LocationInfo locationInfo = momentModel.location.getInfo();
			StationInfo stationInfo = locationInfo.getStationInfo();
			if(stationInfo==null) {
				stationInfo = locationInfo.getServerInfo().getStationInfo();
			}
			if (!taskIsRunning) {
				if (RsUtil.equal(weather.getSource(), "current")) {
					if(stationInfo!=null) {
						dvisible = true;
					}
				}
			}
			// Layout is invalidated only when the details button's visibility actually flips.
			if (myDetailsButton.isVisible() != dvisible) {
				myDetailsButton.setVisible(dvisible);
				getContent().invalidate();
				invalidate();
			}
			if (dvisible) {
				// Produces "<cleanId> - <name>", with the localized "Airport" in front for a
				// station that is not a PWS.
				String text = stationInfo.getCleanId() + " - " + stationInfo.getName();
				if (!stationInfo.isPws()) {
					text = RsLocale.get("Airport") + " " + text;
				}
				myDetailsButton.requestLabel().setText(text);
				myDetailsButton.invalidate();
				invalidate();
			}
		}

		if (visible && !isVisible()) {
			// Alpha is reset to 0 before showing, so the panel fades in from transparent and never
			// pops in at its old alpha.
			this.setAlpha(0);
			this.setVisible(true);
		}
		
		// Fades toward full or zero opacity; the panel itself is not hidden here when the target
		// is 0.
		this.setTargetAlpha(visible ? 1f : 0f);
		invalidate();
		myLabelButton.invalidate();
		myHorizontalContainer.invalidate();
		validate();
	}
	
	public RsButton getReloadButton()
	{
		return myReloadButton;
	}
	
	private void onTouchBegan(RsMotionEvent e)
	{
		D.p("/////WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		// A down event already consumed by a child does not press the panel.
		if (e.consumed) {
			return;
		}
		setPressed(true);
	}
	
	private void onTouchMove(RsMotionEvent e)
	{
		reflectPress();
	}
	
	private void onTouchEnd(RsMotionEvent e)
	{
		D.p("/////WeatherStatePanel.onTouchEnd()");
		// Fires only if the press began on the panel, the pointer is still over it, and the up
		// event has not been consumed; the press is cleared in every case.
		if (myIsPressed && isHit() && !e.consumed) {
			onAction.dispatch(null);
		}
		
		setPressed(false);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		// Repeated calls with the same state are ignored, so reflectPress runs only on a change.
		if (myIsPressed != pressed) {
			myIsPressed = pressed;
			reflectPress();
		}
	}
	
	public void cancelPress()
	{
		setPressed(false);
	}
	
	private void reflectPress() 
	{
		// The skin shows the pressed state only while the pointer stays over the panel; the
		// following update lets debug builds show the panel while it is pressed.
		boolean pressed = this.myIsPressed && isHit();
		if (this.mySkin instanceof IPressable) {
			((IPressable)mySkin).setPressed(pressed);
		}
		update();
	}

	public void setEditable(boolean editable)
	{
		// Editable switches interactivity and the pencil icon; if doInit has not yet run, it picks
		// up the flag when it creates the details button.
		if (myIsEditable != editable) {
			myIsEditable = editable;
			this.setInteractive(myIsEditable);
			if (myDetailsButton != null) {
				myDetailsButton.setDefaultIcon(myIsEditable ? myPencilIcon : null);
			}
		}
	}
}

package yo.lib.stage.model;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsSoundManager;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.Wind;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.sky.model.SkyModel;

/**
 * What a stage shows, read from one moment model: the light, the sky, the day, the wind, and the
 * frame clock (ticker) its parts animate by. It follows the moment model's changes at once and
 * passes them on as a YoStageModelDelta through onChange; its own changes (fun, landscape) batch
 * until apply().
 */
public class YoStageModel {
	public MomentModel momentModel;
	public Moment moment;
	public LightModel light;
	public Ticker ticker;
	/**
	 * Null when the stage plays no sound.
	 */
	public RsSoundManager soundManager;
	/**
	 * Asset folder of the animated clips (sprite trees, skeletons).
	 */
	public String clipDir = "clip";
	/**
	 * The role of the program showing the stage, as its host sets it.
	 */
	public int appRole;
	public NewYearMonitor newYearMonitor;
	public Signal onChange = new Signal();

	private SkyModel mySkyModel;
	private ILandscapeModel myLandscapeModel;
	private YoStageModelDelta myDelta;
	private boolean myIsPlay = false;
	private boolean myIsFun = true;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta md = (MomentModelDelta) ((DeltaEvent) event).delta;
			YoStageModelDelta delta = requestDelta();
			delta.momentModelDelta = md;
			if (md.all) delta.all = true;
			if (md.weather) delta.weather = true;
			if (md.day) delta.day = true;
			apply();
		}
	};

	public YoStageModel(MomentModel momentModel, RsSoundManager soundManager) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		this.soundManager = soundManager;
		ticker = new Ticker();
		light = new LightModel(momentModel);
		mySkyModel = new SkyModel(this);
		momentModel.onChange.add(onMomentModelChange);
		newYearMonitor = new NewYearMonitor(this);
	}

	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		newYearMonitor.dispose();
		newYearMonitor = null;
		ticker.dispose();
		myLandscapeModel = null;
	}

	public YoStageModelDelta requestDelta() {
		if (myDelta == null) myDelta = new YoStageModelDelta();
		return myDelta;
	}

	/**
	 * Brings the light and the sky up to the moment model and dispatches the pending delta;
	 * nothing when none is pending. The delta is cleared before dispatch, so listeners that
	 * change the model start a new one.
	 */
	public void apply() {
		if (myDelta == null) return;
		YoStageModelDelta delta = myDelta;
		if (light.update()) delta.light = true;
		mySkyModel.update();
		myDelta = null;
		onChange.dispatch(new DeltaEvent("change", delta));
		mySkyModel.apply();
	}

	public SkyModel getSkyModel() {
		return mySkyModel;
	}

	/**
	 * The landscape shown; the sky asks it whether it wants the sky and its haze.
	 */
	public void setLandscapeModel(ILandscapeModel value) {
		if (myLandscapeModel == value) return;
		myLandscapeModel = value;
		mySkyModel.update();
		mySkyModel.apply();
	}

	public ILandscapeModel getLandscapeModel() {
		return myLandscapeModel;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Whether the playful extras (holiday decorations, jokes) are on.
	 */
	public void setFun(boolean value) {
		if (myIsFun == value) return;
		myIsFun = value;
		requestDelta().all = true;
	}

	public boolean getFun() {
		return myIsFun;
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public MomentDay getDay() {
		return momentModel.day;
	}

	/**
	 * The wind across the view in m/s: positive when it blows from left to right (the view looks
	 * north, so a wind from the west). A wind of unknown or variable direction counts at full
	 * speed; no wind data gives 0.
	 */
	public float getWindSpeed2d() {
		Wind wind = momentModel.weather.wind;
		if (!wind.speed.isProvided()) return 0;
		float speed = wind.speed.getValue();
		if (wind.direction.variable || !wind.direction.isProvided()) return speed;
		return (float) (-speed * Math.sin(Math.toRadians(wind.direction.getValue())));
	}

	public void findColorTransform(float[] ct, float distance) {
		findColorTransform(ct, distance, "ground");
	}

	/**
	 * Fills ct with the colour transform of a thing at the distance (meters): the ambient light
	 * lights it and the air in between covers it. "ground" is lit land, "snow" is lit snow, which
	 * throws back more of the light, and "light" is a thing that shines by itself, only covered
	 * by the air. NaN distance means no air.
	 */
	public void findColorTransform(float[] ct, float distance, String name) {
		float air = Float.isNaN(distance) ? 0 : (float) (1 - Math.exp(-distance / light.getVisibility()));
		int ambient = light.getAmbientLightColor();
		int airColor = light.getAirColor();
		for (int i = 0; i < 3; i++) {
			int shift = 16 - 8 * i;
			float lit = ((ambient >> shift) & 0xff) / 255f;
			if ("light".equals(name)) {
				lit = 1;
			}
			else if ("snow".equals(name)) {
				lit = lit + (1 - lit) * 0.25f;
			}
			ct[i] = lit * (1 - air);
			ct[i + 4] = ((airColor >> shift) & 0xff) / 255f * air;
		}
		ct[3] = 1;
		ct[7] = 0;
	}
}

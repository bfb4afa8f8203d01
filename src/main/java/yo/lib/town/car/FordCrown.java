package yo.lib.town.car;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

/**
 * A big sedan, or with police set before it is added, a police car: black and white with the
 * "police" layer shown. Its beacon (the "beacon" child, halves "left" and "right") blinks while it
 * is on, by the car's ticker, while the car plays.
 */
public class FordCrown extends Car {
	private static final long BEACON_PERIOD_MS = 500;

	public boolean police = false;

	private boolean myIsBeaconOn = false;
	private long myBeaconMs = 0;
	private Ticker myBeaconTicker;

	private EventListener onBeaconTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// a listener removed during this tick still hears it
			if (myBeaconTicker == null || !isPlay()) return;
			myBeaconMs += myBeaconTicker.lastDeltaMs;
			updateBeacon();
		}
	};

	public FordCrown(StreetLife streetLife) {
		super(streetLife, "FordCrownSymbol");
		setIdentityWidth(190);
		setWheelRadius(13);
		addHeadlight(90, -28);
		setColor(RandomUtil.intArrayValue(CarColor.FORD_CROWN));
		honkSoundNames = new String[] {"honk-chrysler"};
	}

	public void setBeaconOn(boolean value) {
		if (myIsBeaconOn == value) return;
		myIsBeaconOn = value;
		updateBeaconTicker();
		updateBeacon();
	}

	@Override
	public void setTicker(Ticker ticker) {
		super.setTicker(ticker);
		updateBeaconTicker();
	}

	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		if (police) {
			setColor(0x202020);
			setColor2(0xf4f4f4);
		}
		DisplayObject mc = getContainer().getChildByName("police");
		if (mc != null) mc.setVisible(police);
		updateBeaconTicker();
		updateBeacon();
	}

	@Override
	protected void doRemoved() {
		super.doRemoved();
		updateBeaconTicker();
	}

	@Override
	protected void updateLight() {
		super.updateLight();
		DisplayObject mc = getContainer().getChildByName("police");
		if (mc != null && mc.isVisible()) mc.setColorTransform(myLight);
		mc = getContainer().getChildByName("beacon");
		if (mc != null) mc.setColorTransform(myAirLight);
	}

	/**
	 * Listens to the ticker only while the beacon is on and the car is on the stage.
	 */
	private void updateBeaconTicker() {
		Ticker ticker = myIsBeaconOn && stage != null ? getTicker() : null;
		if (myBeaconTicker == ticker) return;
		if (myBeaconTicker != null) myBeaconTicker.onTick.remove(onBeaconTick);
		myBeaconTicker = ticker;
		if (ticker != null) ticker.onTick.add(onBeaconTick);
	}

	private void updateBeacon() {
		DisplayObject beacon = getContainer().getChildByName("beacon");
		if (!(beacon instanceof DisplayObjectContainer)) return;
		beacon.setVisible(myIsBeaconOn);
		if (!myIsBeaconOn) return;
		boolean phase = (myBeaconMs / BEACON_PERIOD_MS) % 2 == 0;
		DisplayObjectContainer c = (DisplayObjectContainer) beacon;
		DisplayObject left = c.getChildByName("left");
		DisplayObject right = c.getChildByName("right");
		if (left != null) left.setVisible(phase);
		if (right != null) right.setVisible(!phase);
	}
}

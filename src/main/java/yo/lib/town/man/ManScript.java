package yo.lib.town.man;

import rs.lib.actor.Actor2dEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

/**
 * A script of a man. While it runs and plays, doTick gets the ms of each of the man's ticks.
 */
public class ManScript extends Script {
	protected Man myMan;

	private EventListener onManTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myIsRunning && myIsPlay) doTick(((Actor2dEvent) e).delta);
		}
	};

	public ManScript(Man man) {
		myMan = man;
	}

	@Override
	public void start() {
		myMan.onTick.add(onManTick);
		super.start();
	}

	@Override
	public void finish() {
		if (!myIsRunning) return;
		myMan.onTick.remove(onManTick);
		super.finish();
	}

	protected void doTick(float deltaMs) {
	}
}

package yo.lib.stage.landscape;

import rs.lib.event.Event;

/**
 * A message from a landscape to whoever shows it (Landscape.dispatchHostEvent).
 */
public class LandscapeHostEvent extends Event {
	private String myMessage;

	public LandscapeHostEvent(String type, String message) {
		super(type);
		myMessage = message;
	}

	public String getMessage() {
		return myMessage;
	}
}

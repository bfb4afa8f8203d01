package yo.app.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

/**
 * Tells that the activity's configuration changed (e.g. the screen turned); newConfig is the new one.
 */
public class ConfigurationChangeEvent extends Event {
	public Configuration newConfig;

	public ConfigurationChangeEvent(Configuration newConfig) {
		super("configurationChange");
		this.newConfig = newConfig;
	}
}

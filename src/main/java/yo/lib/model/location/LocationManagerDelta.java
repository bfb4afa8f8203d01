package yo.lib.model.location;

/**
 * What changed in the LocationManager since its last apply(): the list, the home or the selection.
 */
public class LocationManagerDelta {
	public boolean all = false;
	public boolean home = false;
	public boolean selection = false;
}

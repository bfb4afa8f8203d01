package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.RsUtil;

/**
 * The landscapes offered for selection, in order, and the one a location gets when it names
 * none. Changes batch until apply(), which dispatches onChange once.
 */
public class FavoriteLandscapes {
	public Signal onChange = new Signal();

	private ArrayList<String> myIds = new ArrayList<String>();
	private String myDefaultId;
	private boolean myIsInvalid = false;

	public void clear() {
		if (myIds.isEmpty()) return;
		myIds.clear();
		myIsInvalid = true;
	}

	/**
	 * An id already in the list stays at its place.
	 */
	public void add(String id) {
		if (myIds.contains(id)) return;
		myIds.add(id);
		myIsInvalid = true;
	}

	/**
	 * A copy, free to change.
	 */
	public ArrayList<String> getIds() {
		return new ArrayList<String>(myIds);
	}

	public void setDefaultId(String id) {
		if (RsUtil.equal(myDefaultId, id)) return;
		myDefaultId = id;
		myIsInvalid = true;
	}

	public String getDefaultId() {
		return myDefaultId;
	}

	public void apply() {
		if (!myIsInvalid) return;
		myIsInvalid = false;
		onChange.dispatch(new Event("change"));
	}
}

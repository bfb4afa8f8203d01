/*
 * Immutable record pairing a landscape id with a release version code and a screenshot drawable
 * resource id.
 */
package yo.app.activity;

public class NewLandscapeAlertInfo {

	public NewLandscapeAlertInfo(String landscapeId, int releaseVersionCode, int screenshotResourceId) {
		this.landscapeId = landscapeId;
		this.releaseVersionCode = releaseVersionCode;
		this.screenshotDrawable = screenshotResourceId;
	}

	public final String landscapeId;
	public final int releaseVersionCode;
	public final int screenshotDrawable;
	
}

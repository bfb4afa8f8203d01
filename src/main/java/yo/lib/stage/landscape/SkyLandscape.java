/*
 * Landscape that holds only a sky: initialization adds one classic sky part under the root part.
 * Each layout sizes the host's sky model from the viewport and signals a resize only when the
 * viewport dimensions differ from the stored ones.
 */
package yo.lib.stage.landscape;

import rs.lib.DeviceProfile;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.sky.model.SkyModel;

public class SkyLandscape extends Landscape {
	public static final String ID = "com.yowindow.sky";
	private static final String NAME = "Sky";

	private ClassicSkyLandscapePart mySkyPart;

	public SkyLandscape (YoStage stage) {
		// The info must carry the id and name before init receives it.
		info = new LandscapeInfo();
		info.setId(ID);
        info.setName(NAME);
        name = "SkyLandscape";
        init(stage, info);

	}

	@Override
	protected void doInit () {
		mySkyPart = new ClassicSkyLandscapePart("sky");
		getRootPart().add(mySkyPart);
	}

	@Override
	protected void doDispose () {
	}

	@Override
	protected void doLayout () {
		if (!isContentVisible() ) return;
		if (getHost() == null) return;
		SkyModel skyModel = getHost().getStageModel().getSkyModel();
		if (skyModel != null) {
			// For dpi 320 the scale is 1.2 * 2 = 2.4, so a 1080-pixel viewport gives a sky 450
			// units tall, unless the info defines a horizon level, which replaces that height.
			float scale = 1.2f * (DeviceProfile.dpi / 160);
			skyModel.setScale(scale);
			skyModel.setLocation(0, 0);
			float skyHeight = myViewportHeight / scale;
			int horizonLevel = info.getHorizonLevel();
			if (horizonLevel != -1) {
				skyHeight = horizonLevel;
			}
			skyModel.setSize(myViewportWidth / scale, skyHeight);
		}
		boolean sizeChange = (myWidth != myViewportWidth) || (myHeight != myViewportHeight);
		if (sizeChange) {
			myWidth = myViewportWidth;
			myHeight = myViewportHeight;
			onResize.dispatch(null);
		}
	}

	@Override
	protected float doGetSunShineThroughLevel (float sunX, float sunY, float skyHorizonLine) {
		// For now assume that sky always transparent
		return 1;
	}

	@Override
	public String toString () {
		return "SkyLandscape";
	}

}

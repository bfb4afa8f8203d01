package yo.lib.stage.model;

/**
 * What the stage asks of the landscape it shows: whether the landscape wants the live sky, the
 * haze above the horizon and the mist over its land, and how much of the sun a disc at a global
 * point shows past the land (0 hidden, 1 fully seen).
 */
public interface ILandscapeModel {
	boolean wantSky();

	boolean wantSkyMist();

	boolean wantMist();

	float getSunShineThroughLevel(float globalX, float globalY, float pixelRadius);
}

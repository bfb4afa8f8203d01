/*
 * Projects street depth to screen y, adding extra parallax shift for depths beyond a near edge so
 * distant actors follow the second house line. Landscape parallax changes are re-sent as
 * y-projection changes; dispose removes that listener.
 */
package yo.lib.landscape.americana;

import rs.lib.Projector2d;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.stage.landscape.Landscape;

public class AmericanaProjector extends Projector2d {
	private static final float NEAR_Z = 975;
	private static final float FAR_Z = 1095;
	
	private Landscape myLandscape;

	public AmericanaProjector(Landscape landscape) {
		myLandscape = landscape;
		landscape.onParallaxChange.add(onParallaxChange);
	}
	
	public void dispose() {
		myLandscape.onParallaxChange.remove(onParallaxChange);
	}

	private final EventListener onParallaxChange = new EventListener() {
		public void onEvent(Event event) {
			onYProjectionChange.dispatch(null);
		}
	};
	
	@Override
	public float projectY(float x, float z) {
		float y = super.projectY(x, z);
		float vectorScale = myLandscape.getVectorScale();
		// Depths up to NEAR_Z times the vector scale use the plain projection.
		if (z <= NEAR_Z*vectorScale) return y;

		// Beyond the near edge, interpolate parallax shift between street and second line
		float pd = AmericanaLandscape.STREET_PARALLAX_DISTANCE;
		float cd = AmericanaLandscape.SECOND_LINE_PARALLAX_DISTANCE;
		// The call gets the near and far depth bounds and the two distances, so z becomes a
		// parallax distance.
		z = MathUtil.linearReflection(z, NEAR_Z*vectorScale, FAR_Z*vectorScale, pd, cd);
		
	    float shift1 = myLandscape.projectShiftAtDistance(pd).y;
	    
	    float shift2 = myLandscape.projectShiftAtDistance(z).y;
	    // Only the shift beyond the street distance's own shift is added.
	    y += shift2 - shift1;
	    
		return y;
	}
}

/*
 * Groups one static mountain part per DISTANCES entry, named mountain1, mountain2 and so on, each
 * snowy in winter at its listed distance.
 */
package yo.lib.landscape.americana;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Mountains extends LandscapePart {
	public static float[] DISTANCES = new float[] 
			{ 5000, 12000 };
	
	public Mountains() {
		super("mountains");
		
		for (int i = 0; i < DISTANCES.length; i++) {
			float distance = DISTANCES[i];
			String name = "mountain" + (i + 1);
			StaticObjectPart mount = new StaticObjectPart(name, distance);
			mount.snowInWinter = true;
			add(mount);
		}
	}
}

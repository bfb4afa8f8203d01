/*
 * Builds eight static tree parts, ids tree1 to tree8, each at distance 900 and marked to show snow
 * in winter, and adds them as children.
 */
package yo.lib.landscape.americana;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Trees extends LandscapePart {
	public static final float DISTANCE = 900;
	private static final int TREE_COUNT = 8;

	public Trees() {
		super("trees");
		
		String id;
		StaticObjectPart tree;
		for (int i=0; i<TREE_COUNT; i++) {
			id = "tree" + (i+1);
			tree = new StaticObjectPart(id, DISTANCE);
			tree.snowInWinter = true;
			add(tree);
		}
	}
}

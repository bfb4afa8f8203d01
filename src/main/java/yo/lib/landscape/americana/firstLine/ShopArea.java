/*
 * Builds the shop area in its constructor: the shop, an orange tree, a bench and a fruit stall,
 * all at distance 225.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class ShopArea extends LandscapePart {
    public Shop house;

    public ShopArea () {
        super(null);
        house = new Shop("shop", 225);
        add(house);
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("orangeTree", 225));
        LandscapePart bench2 = new StaticObjectPart("bench2", 225);
        add(bench2);
        // The bench is added to the area but hidden.
        bench2.setVisible(false);
        add(new StaticObjectPart("fruitStall", 225));
    }
}

/*
 * Builds the fourth and last area of the line in its constructor: the fourth house, a sign and two
 * fence sections, all at distance 225.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Area4 extends LandscapePart {
    public House4Line1 house;

    public Area4 () {
        super(null);
        house = new House4Line1("first_line_house_4", 225);
        add(house);
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("signForSale", 225));
        add(new StaticObjectPart("fence10", 225));
        add(new StaticObjectPart("fence11", 225));
    }
}

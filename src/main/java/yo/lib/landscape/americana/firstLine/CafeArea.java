/*
 * Builds the cafe area in its constructor: the cafe building plus two tables, each with a pair of
 * chairs, all at distance 225.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class CafeArea extends LandscapePart {
    public CafeHouse house;

    public CafeArea() {
        super(null);
        house = new CafeHouse("cafe", 225);
        add(house);
        // Reads the area's visibility before the owning line sets it to true.
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("cafeChair1", 225));
        add(new StaticObjectPart("cafeChair2", 225));
        add(new StaticObjectPart("cafeTable1", 225));
        add(new StaticObjectPart("cafeChair3", 225));
        add(new StaticObjectPart("cafeChair4", 225));
        add(new StaticObjectPart("cafeTable2", 225));
    }
}

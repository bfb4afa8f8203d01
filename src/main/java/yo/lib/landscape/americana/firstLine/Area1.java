/*
 * Builds the first area of the street, holding the first house and its bush, fence and thuya
 * props, all at the line's common distance of 225 except the house.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Area1 extends LandscapePart {
    private static final float HOUSE_DISTANCE = 234f;
    public House1Line1 house;

    public Area1 () {
        super(null);
        house = new House1Line1("first_line_house_1", HOUSE_DISTANCE);
        add(house);
        // Copies the area's visibility at construction time, which is before the owning line calls
        // setVisible(true) on this area.
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("bush1", 225));
        add(new StaticObjectPart("fence1", 225));
        add(new StaticObjectPart("thuya1", 225));
        add(new StaticObjectPart("thuya2", 225));
        add(new StaticObjectPart("thuya3", 225));
    }
}

/*
 * Builds the third area, which has the only interactive prop on the line: a Postbox, set among the
 * grill, pool, thuyas and fences. The children are created in doInit, so visibility and vector
 * scale are read when the area initialises.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Area3 extends LandscapePart {
    private static final float HOUSE_DISTANCE = 234f;
    public House3Line1 house;

    public Area3() {
        super(null);
    }

    @Override
    protected void doInit() {
        // The house sits at 234, slightly behind the 225 used by every prop in this area.
        house = new House3Line1("first_line_house_3", HOUSE_DISTANCE);
        add(house);
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("bush2", 225));
        add(new StaticObjectPart("loungePlace", 225));
        add(new Postbox("postbox", 225));
        add(new StaticObjectPart("grill", 225));
        add(new StaticObjectPart("pool", 225));
        add(new StaticObjectPart("thuya4", 225));
        add(new StaticObjectPart("thuya5", 225));
        add(new StaticObjectPart("thuya6", 225));
        add(new StaticObjectPart("fence6", 225));

        LandscapePart pixi = new StaticObjectPart("fence7", 225);
        // 974 vector units scaled to pixels, the same value Area2 gives its fence4.
        pixi.setPseudoZ(974 * this.getVectorScale());
        add(pixi);
        add(new StaticObjectPart("fence8", 225));
        add(new StaticObjectPart("fence9", 225));
    }
}

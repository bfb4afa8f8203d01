/*
 * Builds the second area, with a house, a bench, fences and a shadow. The children are created in
 * doInit rather than in the constructor, so the vector scale and visibility read here are those at
 * init time.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.ShadowPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Area2 extends LandscapePart {

    public House2Line1 house;

    public Area2() {
        super(null);
    }

    @Override
    protected void doInit() {
        house = new House2Line1("first_line_house_2", 225);
        add(house);
        house.setVisible(this.isVisible());
        add(new StaticObjectPart("bench1", 225));
        add(new StaticObjectPart("fence2", 225));
        add(new StaticObjectPart("fence3", 225));
        LandscapePart pixi = new StaticObjectPart("fence4", 225);
        // Only this fence and the shadow get an explicit pseudo-Z, given in vector units times the
        // scale; for example, a scale of 2 gives 1948.
        pixi.setPseudoZ(974 * this.getVectorScale());
        add(pixi);
        add(new StaticObjectPart("fence5", 225));
        LandscapePart shadow = new ShadowPart("shadow", 225);
        shadow.setPseudoZ(852 * this.getVectorScale());
        add(shadow);
    }
}

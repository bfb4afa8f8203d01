/*
 * Assembles the first line of the street: it sets the line distance, then creates each area, adds
 * it and makes it visible, in a fixed sequence from Area1 to Area4.
 */
package yo.lib.landscape.americana.firstLine;

import yo.lib.stage.landscape.LandscapePart;

public class HouseLine1 extends LandscapePart {

    /**
     * Matches the literal 225 that the areas and houses pass to their own parts.
     */
    public static final float DISTANCE = 225;

    public Area1 area1;
    public Area2 area2;
    public ShopArea shopArea;
    public CafeArea cafeArea;
    public Area3 area3;
    public Area4 area4;

    public HouseLine1() {
        setDistance(DISTANCE);
        area1 = new Area1();
        add(area1);
        area1.setVisible(true);
        area2 = new Area2();
        add(area2);
        area2.setVisible(true);
        shopArea = new ShopArea();
        add(shopArea);
        shopArea.setVisible(true);
        cafeArea = new CafeArea();
        add(cafeArea);
        cafeArea.setVisible(true);
        area3 = new Area3();
        add(area3);
        area3.setVisible(true);
        area4 = new Area4();
        add(area4);
        area4.setVisible(true);

    }
}

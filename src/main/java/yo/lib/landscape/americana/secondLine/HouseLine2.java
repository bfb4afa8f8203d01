/*
 * Groups the second street line of buildings. It creates the houses, church, cinema, town hall and
 * school, adds each one to this part and makes it visible, and also adds a hidden, non-interactive
 * flag.
 */
package yo.lib.landscape.americana.secondLine;

import yo.lib.landscape.americana.townHall.TownHall;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class HouseLine2 extends LandscapePart {
	/**
	 * Distance given to this line's buildings and to the church and school garlands.
	 */
	public static final float DISTANCE = 310;
	
	public House1Line2 house1;
	public Church church;
	public Cinema cinema;
	public TownHall townHall;
	public School school;
	public House2Line2 house2;
	public House3Line2 house3;
	
	public HouseLine2(String name) {
		super(name);
		
		// The group itself is placed at 300, 10 less than the distance given to its buildings.
		setDistance(DISTANCE - 10);
		
		house1 = new House1Line2("second_line_house_1", DISTANCE);
		add(house1);
		house1.setVisible(true);

		church = new Church("church", DISTANCE);
		add(church);
		church.setVisible(true);

		cinema = new Cinema("cinema", DISTANCE);
		add(cinema);
		cinema.setVisible(true);
		
		townHall = new TownHall("town_hall");
		add(townHall);
		townHall.setVisible(true);
		
		StaticObjectPart flag = new StaticObjectPart("flag", DISTANCE);
		flag.interactive = false;
		flag.setVisible(false);
		add(flag);

		school = new School("school", DISTANCE);
		add(school);
		school.setVisible(true);

		house2 = new House2Line2("second_line_house_2", DISTANCE);
		add(house2);
		house2.setVisible(true);

		house3 = new House3Line2("second_line_house_3", DISTANCE);
		add(house3);
		house3.setVisible(true);

	}

}

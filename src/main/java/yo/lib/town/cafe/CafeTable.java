package yo.lib.town.cafe;

import java.util.ArrayList;

/**
 * A table of the cafe (name: its display object) and its chairs.
 */
public class CafeTable {
	public String name;
	public ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();

	public CafeTable(String name) {
		this.name = name;
	}
}

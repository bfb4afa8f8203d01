package yo.lib.town.cafe;

import java.util.ArrayList;

import yo.lib.town.street.StreetLife;

/**
 * The cafe of a street: its tables and the chairs people sit on.
 */
public class Cafe {
	private StreetLife myStreetLife;
	private ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	/**
	 * Adds the chair to its table too, and to the street's places, where people heading for an
	 * entrance may take it.
	 */
	public void addChair(CafeChairLocation chair) {
		myChairs.add(chair);
		if (chair.table != null) chair.table.chairs.add(chair);
		myStreetLife.getLocations().add(chair);
	}

	/**
	 * Two chairs of one table, a table with both free when there is one, else any with two chairs.
	 */
	public CafeChairLocation[] getChairPair() {
		ArrayList<CafeTable> free = new ArrayList<CafeTable>();
		ArrayList<CafeTable> any = new ArrayList<CafeTable>();
		int n = myTables.size();
		for (int i = 0; i < n; i++) {
			CafeTable table = myTables.get(i);
			if (table.chairs.size() < 2) continue;
			any.add(table);
			if (!table.chairs.get(0).isBusy() && !table.chairs.get(1).isBusy()) free.add(table);
		}
		ArrayList<CafeTable> from = free.size() != 0 ? free : any;
		if (from.size() == 0) return null;
		CafeTable table = from.get((int) (Math.random() * from.size()));
		return new CafeChairLocation[] {table.chairs.get(0), table.chairs.get(1)};
	}

	/**
	 * A random chair nobody sits on or is heading for, or null.
	 */
	public CafeChairLocation findFreeChair() {
		ArrayList<CafeChairLocation> free = new ArrayList<CafeChairLocation>();
		int n = myChairs.size();
		for (int i = 0; i < n; i++) {
			if (!myChairs.get(i).isBusy()) free.add(myChairs.get(i));
		}
		return free.size() == 0 ? null : free.get((int) (Math.random() * free.size()));
	}
}

package yo.lib.town.street;

import java.util.ArrayList;

import yo.lib.town.Vehicle;

/**
 * A street of the map from x1 to x2, its depth band z1 to z2 (one depth when both are the same).
 * It keeps the vehicles driving it, so that a vehicle can find the one ahead of it on its lane.
 */
public class Street extends Road {

	/**
	 * The avenues crossing this street, filled by StreetLife.initMap from the intersections.
	 */
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();

	private ArrayList<Vehicle> myVehicles = new ArrayList<Vehicle>();

	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}

	public Street(float x1, float x2, float z) {
		this(x1, x2, z, z);
	}

	public float randomiseZ() {
		return z1 + (float) Math.random() * (z2 - z1);
	}

	public void add(Vehicle vehicle) {
		if (myVehicles.indexOf(vehicle) == -1) myVehicles.add(vehicle);
	}

	public void remove(Vehicle vehicle) {
		myVehicles.remove(vehicle);
	}

	/**
	 * The nearest vehicle in front of the given one on its lane, or null. Of two vehicles at the
	 * same x, the one that came first is ahead.
	 */
	public Vehicle findVehicleAhead(Vehicle vehicle) {
		float sign = vehicle.getDirectionSign();
		float x = vehicle.getScreenX();
		int index = myVehicles.indexOf(vehicle);
		Vehicle result = null;
		float best = Float.MAX_VALUE;
		int n = myVehicles.size();
		for (int i = 0; i < n; i++) {
			Vehicle v = myVehicles.get(i);
			if (v == vehicle || v.getLane() != vehicle.getLane()) continue;
			float d = (v.getScreenX() - x) * sign;
			if ((d > 0 || d == 0 && i < index) && d < best) {
				best = d;
				result = v;
			}
		}
		return result;
	}
}

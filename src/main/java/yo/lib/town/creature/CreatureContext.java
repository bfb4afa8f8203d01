package yo.lib.town.creature;

import rs.lib.dragonBones.ArmatureFactoryCollection;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

/**
 * What a new creature is made with: the street it lives on (or just a landscape), the skeletons
 * its body is built from, and a weather to dress for in place of the stage's one (null for the
 * stage's).
 */
public class CreatureContext {
	public StreetLife streetLife;
	public Landscape landscape;
	public Weather weather;

	private ArmatureFactoryCollection myArmatureFactoryCollection;

	public CreatureContext(StreetLife streetLife, ArmatureFactoryCollection collection) {
		this.streetLife = streetLife;
		myArmatureFactoryCollection = collection;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}
}

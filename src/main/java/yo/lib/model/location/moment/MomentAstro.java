package yo.lib.model.location.moment;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;

import yo.lib.model.location.LocationInfo;

/**
 * The sun and the moon at the model's place and moment.
 */
public class MomentAstro {
	/**
	 * Null until the model's location is known.
	 */
	public SunMoonState sunMoonState;
	private MomentModel myModel;
	private SunMoonStateComputer myComputer = new SunMoonStateComputer();

	MomentAstro(MomentModel model) {
		myModel = model;
	}

	void update() {
		LocationInfo info = myModel.location.getInfo();
		if (info == null) return;
		myComputer.setGmt(myModel.moment.requestGmt());
		sunMoonState = myComputer.computeState(info.getEarthPosition());
	}
}

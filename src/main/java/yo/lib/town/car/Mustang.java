/*
 * Sets up a car with sport and coupe bodies and shows only the one that matches the public style
 * field, which must be set before doInitVehicle. Both bodies are tinted on every light update,
 * whichever one is visible.
 */
package yo.lib.town.car;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Mustang extends Car {
	public static final int SPORT = 0;
	public static final int COUPE = 1;
	
	public int style = COUPE;

	private DisplayObject mySportDob;
	private DisplayObject myCoupeDob;

	public Mustang(StreetLife landscape) {
		super(landscape, "MustangSymbol");
		setIdentityWidth(167);
		addHeadlight(81, -25);
		setWheelRadius(13);
		setColor(RandomUtil.intArrayValue(CarColor.MUSTANG));
		tapSoundNames = new String[] {"sport_revv-01", "sport_revv-02"};
		honkSoundNames = new String[] {"honk-chrysler"};
	}


	protected void doInitVehicle() {
		mySportDob = getContainer().getChildByName("sport");
		myCoupeDob = getContainer().getChildByName("coupe");
		
		mySportDob.setVisible(style == SPORT);
		myCoupeDob.setVisible(style == COUPE);
	}

	
	protected void updateLight() {
		super.updateLight();
		// A plain colour transform of myColor, combined with the light, goes to both bodies;
		// doInitVehicle must already have looked them up.
		CtvUtil.colorTransform(v, myColor);
		CtvUtil.concatTransforms(v, myLight);
		
		mySportDob.setColorTransform(v);
		mySportDob.applyColorTransform();
		
		myCoupeDob.setColorTransform(v);
		myCoupeDob.applyColorTransform();
	}
}

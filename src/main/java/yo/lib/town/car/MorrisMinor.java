/*
 * Sets up a car with three variants, closed, open or lorry, chosen by the public style field,
 * which must be set before doInitVehicle runs. Initialisation hides every variant layer and then
 * shows only the one selected. Any value other than OPEN or LORRY falls through to the closed
 * variant. In updateLight, the lorry layer is tinted with the car colour only while it is visible.
 */
package yo.lib.town.car;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class MorrisMinor extends Car {
	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int LORRY = 2;
	
	public int style = CLOSED;

	public MorrisMinor(StreetLife landscape) {
		super(landscape, "MorrisMinorSymbol");
		setIdentityWidth(155);
		addHeadlight(71, -29);
		setColor(RandomUtil.intArrayValue(CarColor.POBEDA));
		honkSoundNames = new String[] {"honk-chrysler"};
	}


	protected void doInitVehicle() {
		super.doInitVehicle();
		
		DisplayObjectContainer colorLayer = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
		colorLayer.getChildByName("open").setVisible(false);
		colorLayer.getChildByName("closed").setVisible(false);
		((DisplayObjectContainer)getContainer().getChildByName("back")).getChildByName("closed").setVisible(false);
		
		getContainer().getChildByName("colorLorry").setVisible(false);
		
		if (style == OPEN) {
			((DisplayObjectContainer)getContainer().getChildByName("colorLayer")).getChildByName("open").setVisible(true);
		} else if (style == LORRY) {
			getContainer().getChildByName("colorLorry").setVisible(true);
		} else {
			((DisplayObjectContainer)getContainer().getChildByName("colorLayer")).getChildByName("closed").setVisible(true);
			((DisplayObjectContainer)getContainer().getChildByName("back")).getChildByName("closed").setVisible(true);
		}
	}

	
	protected void updateLight() {
		super.updateLight();
		DisplayObject mc = getContainer().getChildByName("colorLorry");
		if (mc != null && mc.isVisible()) {
			// Uses the light-colour form of the body colour, combined with the current light in
			// the shared v buffer.
			CtvUtil.colorLightTransform(v, myColor);
			CtvUtil.concatTransforms(v, myLight);
			mc.setColorTransform(v);
		}
	}
}

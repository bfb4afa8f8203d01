package yo.app.view.screen;

import rs.lib.controls.RsControl;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Stage;

/**
 * The pull-to-refresh sign: a disc with the refresh icon in its middle, drawn around the control's origin so that
 * it turns about its centre. It starts transparent; RefreshSwitchController fades and turns it as the stage is
 * pulled down.
 */
public class RefreshSwitch extends RsControl {
	// sizes in dp
	private static final float DISC_SIZE = 40;
	private static final float ICON_SIZE = 20;

	public Quad icon;
	private Quad myDisc;

	public RefreshSwitch() {
		name = "refreshSwitch";
		setAlpha(0);
	}

	@Override
	protected void doInit() {
		float dpiScale = Stage.getThreadInstance().getUiManager().dpiScale;
		float discSize = DISC_SIZE * dpiScale;
		myDisc = new Quad();
		myDisc.setColor(0xffffff);
		myDisc.setSize(discSize, discSize);
		myDisc.setPivotX(discSize / 2);
		myDisc.setPivotY(discSize / 2);
		addChild(myDisc);
		float iconSize = ICON_SIZE * dpiScale;
		icon = new Quad();
		icon.name = "refreshIcon";
		icon.setColor(0x1e88e5);
		icon.setSize(iconSize, iconSize);
		icon.setPivotX(iconSize / 2);
		icon.setPivotY(iconSize / 2);
		addChild(icon);
	}
}

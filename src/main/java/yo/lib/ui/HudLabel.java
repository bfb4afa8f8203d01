package yo.lib.ui;

import rs.lib.controls.RsButton;
import rs.lib.font.FontStyle;

/**
 * A plain text line of the HUD: a button that takes no touches, without paddings, in the scheme's colour and alpha.
 */
public class HudLabel {
    public static RsButton create(FontStyle style) {
        RsButton label = new RsButton();
        label.setAlphaSchemeId("alpha");
        label.setColorSchemeId("color");
        label.setEnabled(false);
        label.setInteractive(false);
        label.setPaddingLeft(0);
        label.setPaddingRight(0);
        label.setPaddingTop(0);
        label.setMinHeight(0);
        label.fontStyle = style;
        label.init();
        return label;
    }
}

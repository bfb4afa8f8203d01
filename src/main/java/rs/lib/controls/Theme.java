package rs.lib.controls;

import rs.lib.font.FontStyle;

/**
 * The look that the application gives to its controls, kept in UiManager.theme. Buttons without a
 * font style of their own take the medium one.
 */
public abstract class Theme {

    public abstract FontStyle getSmallFontStyle();

    public abstract FontStyle getMediumFontStyle();

    /**
     * Lets go of what the theme holds; the application calls it when it drops the theme.
     */
    public abstract void dispose();
}

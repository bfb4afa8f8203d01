package rs.lib.controls;

import java.util.HashMap;

import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.pixi.Stage;

/**
 * The controls' settings of one stage: the application's theme, the dpi scale that sizes them,
 * the colour scheme values (by key, e.g. a text colour and alpha that follow the sky) and the
 * focus manager that moves the keyboard focus between them.
 */
public class UiManager {

    /**
     * Set by the application once its fonts are ready; null until then.
     */
    public Theme theme;

    /**
     * Pixels per dp of the controls, from the dpi id (DeviceProfile.UI_DPI_SCALES).
     */
    public float dpiScale;

    /**
     * Dispatched when a scheme value changes.
     */
    public Signal onSchemeChange = new Signal();

    private final FocusManager myFocusManager;
    private final HashMap<String, Number> myScheme = new HashMap<String, Number>();

    public UiManager(Stage stage) {
        myFocusManager = new FocusManager(stage);
        dpiScale = DeviceProfile.getScaleForDpiId(DeviceProfile.uiDpiId);
    }

    public void dispose() {
        myFocusManager.dispose();
        myScheme.clear();
    }

    public void setDpi(int dpiId) {
        dpiScale = DeviceProfile.getScaleForDpiId(dpiId);
    }

    public FocusManager getFocusManager() {
        return myFocusManager;
    }

    /**
     * Sets a scheme value (a colour as an int, an alpha as a float) and tells the listeners.
     */
    public void setSchemeValue(String key, Number value) {
        if (value.equals(myScheme.get(key))) return;
        myScheme.put(key, value);
        onSchemeChange.dispatch(new Event("schemeChange"));
    }

    /**
     * An unset value reads as 1, fully opaque.
     */
    public float getSchemeFloat(String key) {
        Number value = myScheme.get(key);
        return value != null ? value.floatValue() : 1;
    }

    /**
     * An unset value reads as 0xffffff, white.
     */
    public int getSchemeInt(String key) {
        Number value = myScheme.get(key);
        return value != null ? value.intValue() : 0xffffff;
    }
}

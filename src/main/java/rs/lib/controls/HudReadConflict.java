package rs.lib.controls;

/**
 * The stage y (global) below which the HUD text is hard to read over the picture, or -1 when
 * there is no such level. Controls that are given it shadow their text while they reach below it.
 */
public class HudReadConflict {

    private int myGlobalY = -1;

    public void setGlobalY(int value) {
        myGlobalY = value;
    }

    /**
     * True when something whose bottom is at the stage y reaches into the hard-to-read area.
     */
    public boolean isConflict(float globalBottom) {
        return myGlobalY != -1 && globalBottom > myGlobalY;
    }
}

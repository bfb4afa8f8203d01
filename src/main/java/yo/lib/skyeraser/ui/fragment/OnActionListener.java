package yo.lib.skyeraser.ui.fragment;

/**
 * Interface used to notify activity subclass, that we can finish work (instance)
 */
public interface OnActionListener {

    /**
     * requestCode tells the activity which flow finished.
     */
    void onFinish(int requestCode);
    /**
     * Called when a landscape is saved without erasing its sky.
     */
    void onSkipSkyErasure();

}

package rs.lib.dragonBones;

import java.util.HashMap;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.animation.Animation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Ticker;

/**
 * Shows one armature at a time in its display (a container). Armatures come from buildArmature, each once, at its
 * first selection. While the display is on a stage, the animation of the shown armature plays on with the stage's
 * ticker, at timeScale.
 */
public class ArmatureContainer {
    public DisplayObject display;
    protected ArmatureFactory myArmatureFactory;
    protected Armature myArmature;

    private final HashMap<String, Armature> myArmatures = new HashMap<>();
    private float myTimeScale = 1;
    private Ticker myTicker;

    private final EventListener onAddedToStage = new EventListener() {
        @Override
        public void onEvent(Event e) {
            listenTicker(display.stage.getTicker());
        }
    };

    private final EventListener onRemovedFromStage = new EventListener() {
        @Override
        public void onEvent(Event e) {
            listenTicker(null);
        }
    };

    private final EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (myArmature == null || myTicker == null) return;
            Animation animation = myArmature.getAnimation();
            if (animation.isPlaying()) animation.advanceTime(myTicker.lastDeltaMs / 1000f);
        }
    };

    public ArmatureContainer(DisplayObject display) {
        this.display = display;
        display.getOnAddedToStage().add(onAddedToStage);
        display.getOnRemovedFromStage().add(onRemovedFromStage);
        if (display.stage != null) listenTicker(display.stage.getTicker());
    }

    public void dispose() {
        listenTicker(null);
        display.getOnAddedToStage().remove(onAddedToStage);
        display.getOnRemovedFromStage().remove(onRemovedFromStage);
        for (Armature armature : myArmatures.values()) {
            DisplayObjectContainer armatureDisplay = armature.getDisplay();
            if (armatureDisplay.parent != null) armatureDisplay.parent.removeChild(armatureDisplay);
            armatureDisplay.dispose();
        }
        myArmatures.clear();
        myArmature = null;
    }

    /** A new armature of the name; subclasses dress it. */
    public Armature buildArmature(String name) {
        return myArmatureFactory.buildArmature(name);
    }

    /** Shows the armature of the name in place of the one shown; null when there is none of that name. */
    public Armature selectArmature(String name) {
        Armature armature = myArmatures.get(name);
        if (armature == null) {
            armature = buildArmature(name);
            if (armature == null) return null;
            myArmatures.put(name, armature);
        }
        if (armature == myArmature) return armature;
        DisplayObjectContainer container = (DisplayObjectContainer) display;
        if (myArmature != null) container.removeChild(myArmature.getDisplay());
        myArmature = armature;
        armature.getAnimation().timeScale = myTimeScale;
        container.addChild(armature.getDisplay());
        return armature;
    }

    public Armature getCurrentArmature() {
        return myArmature;
    }

    /** How fast animations play: 1 as authored, 2 twice as fast. */
    public void setTimeScale(float value) {
        myTimeScale = value;
        if (myArmature != null) myArmature.getAnimation().timeScale = value;
    }

    public void stopAnimation() {
        if (myArmature != null) myArmature.getAnimation().stop();
    }

    private void listenTicker(Ticker ticker) {
        if (myTicker == ticker) return;
        if (myTicker != null) myTicker.onTick.remove(onTick);
        myTicker = ticker;
        if (ticker != null) ticker.onTick.add(onTick);
    }
}

package rs.lib.actor;

import rs.lib.D;
import rs.lib.script.TimerScript;

/**
 * Runs an actor along x at its xSpeed (units per second) until it passes right (moving right) or
 * left (moving left), then finishes. It also works out where a sound of the actor would sit: its
 * pan over soundScreenWidth and a volume that fades within soundFadeDistance of either end.
 */
public class ActorHorizontalRunScript extends TimerScript {

    public float left = 0;
    public float right = 0;
    public float soundScreenWidth = Float.NaN;
    public float soundFadeDistance = 0;

    private final Actor2d myActor;
    private float mySoundPan = 0;
    private float mySoundVolume = 1;

    public ActorHorizontalRunScript(Actor2d actor) {
        myActor = actor;
    }

    public Actor2d getActor() {
        return myActor;
    }

    /**
     * -1 (left edge of the sound screen) to 1 (right edge).
     */
    public float getSoundPan() {
        return mySoundPan;
    }

    /**
     * 0 to 1.
     */
    public float getSoundVolume() {
        return mySoundVolume;
    }

    @Override
    protected void doStart() {
        updateSound();
    }

    @Override
    protected void doTick(float deltaMs) {
        Actor2d actor = myActor;
        float x = actor.getX() + actor.xSpeed * deltaMs / D.slowFactor / 1000;
        actor.setX(x);
        updateSound();
        if ((actor.xSpeed > 0 && x > right) || (actor.xSpeed < 0 && x < left)) {
            finish();
        }
    }

    private void updateSound() {
        float x = myActor.getX();
        if (!Float.isNaN(soundScreenWidth) && soundScreenWidth > 0) {
            mySoundPan = Math.max(-1, Math.min(1, x / soundScreenWidth * 2 - 1));
        }
        float edge = Math.min(x - left, right - x);
        mySoundVolume = soundFadeDistance > 0 ? Math.max(0, Math.min(1, edge / soundFadeDistance)) : 1;
    }
}

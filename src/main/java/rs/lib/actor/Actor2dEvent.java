package rs.lib.actor;

import rs.lib.event.Event;

/**
 * An event of an actor (its target); a tick carries the ms since the previous one in delta.
 */
public class Actor2dEvent extends Event {

    public float delta = 0;

    public Actor2dEvent(String type, Actor2d actor) {
        super(type);
        setTarget(actor);
    }
}

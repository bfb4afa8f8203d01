package rs.lib.event;

/**
 * A "change" event that carries the flags of what changed.
 */
public class DeltaEvent extends Event {
    public Object delta;

    public DeltaEvent(String type, Object delta) {
        super(type);
        this.delta = delta;
    }
}

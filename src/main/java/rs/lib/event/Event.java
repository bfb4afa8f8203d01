/*
 * A typed event carrying a target object, which EventDispatcher fills with itself only when no
 * target is set.
 */
package rs.lib.event;

public class Event {
    public String type;
    private Object myTarget;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTarget(Object target) {
        myTarget = target;
    }

    public Object getTarget() {
        return myTarget;
    }
}

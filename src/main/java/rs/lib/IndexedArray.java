package rs.lib;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Items by key, whose keys keep the order in which they came.
 */
public class IndexedArray {
    private final LinkedHashMap<Object, Object> myItems = new LinkedHashMap<>();

    public Set<Object> getKeys() {
        return myItems.keySet();
    }

    /** Null when there is no item for the key. */
    public Object getItem(Object key) {
        return myItems.get(key);
    }
}

package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

// Keys keep their order of insertion; past the max the oldest are dropped. Safe for several threads.
public abstract class StringKeyLinkedMap<V> {

    private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
    private int max = Integer.MAX_VALUE;

    protected abstract V create(String key);

    public synchronized StringKeyLinkedMap<V> setMax(int max) {
        this.max = max;
        return this;
    }

    public synchronized V intern(String key) {
        V value = map.get(key);
        if (value == null) {
            value = create(key);
            map.put(key, value);
            Iterator<String> oldest = map.keySet().iterator();
            while (map.size() > max) {
                oldest.next();
                oldest.remove();
            }
        }
        return value;
    }
}

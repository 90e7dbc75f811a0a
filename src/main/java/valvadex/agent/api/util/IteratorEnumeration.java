/*
 * Adapts an Iterator to Enumeration by forwarding each call, so it shares the iterator's position
 * and exhausts it.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<T> implements Enumeration<T> {

    private final Iterator<T> it;

    public IteratorEnumeration(Iterator<T> it) {
        this.it = it;
    }

    public boolean hasMoreElements() {
        return it.hasNext();
    }

    public T nextElement() {
        return it.next();
    }
}

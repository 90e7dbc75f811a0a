/*
 * An enumeration with no elements: hasMoreElements is always false and nextElement always throws
 * NoSuchElementException.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration<T> implements Enumeration<T> {

    public boolean hasMoreElements() {
        return false;
    }

    public T nextElement() {
        throw new NoSuchElementException();
    }
}

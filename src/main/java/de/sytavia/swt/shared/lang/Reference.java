/*
 * A mutable, unsynchronized single-value holder exposed as a Supplier; getAndClear hands out the
 * current value and leaves null behind.
 */
package de.sytavia.swt.shared.lang;

import java.util.function.Supplier;

public class Reference<T> implements Supplier<T> {

    private T t;

    public Reference(T t) {
        this.t=t;
    }

    public Reference() {
    }

    public T get() {
        return t;
    }

    public T getAndClear() {
        T t=get();
        clear();
        return t;
    }

    public void set(T t) {
        this.t=t;
    }

    public void clear() {
        set(null);
    }
}

/*
 * A Reference holder that can also be closed, declaring one exception type E; subclasses supply
 * close().
 */
package de.sytavia.swt.shared.lang;

public abstract class AutoCloseableReference<T, E extends Exception> extends Reference<T> implements TypedAutoCloseable<E> {

    public AutoCloseableReference(T t) {
        super(t);
    }

    public AutoCloseableReference() {
        super();
    }

}

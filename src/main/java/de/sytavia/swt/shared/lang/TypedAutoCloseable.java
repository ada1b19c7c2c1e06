/*
 * Narrows AutoCloseable.close so implementations declare one specific exception type E.
 */
package de.sytavia.swt.shared.lang;

public interface TypedAutoCloseable<E extends Exception> extends AutoCloseable {
    @Override
    void close() throws E;
}

package de.sytavia.swt.shared.lang;

/**
 * Wrapper for a {@link AutoCloseable} object. The {@link AutoCloseable} object might bes set later or multiple one after another.
 */
public class AutoCloseableWrapper<T extends AutoCloseable,E extends Exception> extends AutoCloseableReference<T, E> {

    private final Class<E> exceptionType;

    public AutoCloseableWrapper(Class<E> exceptionType, T t) {
        super(t);
        this.exceptionType=exceptionType;
    }

    public AutoCloseableWrapper(Class<E> exceptionType) {
        this.exceptionType=exceptionType;
    }

    @Override
    public void close() throws E {
        // The reference is cleared before closing, so a second close() does nothing and a value
        // set later is not closed twice.
        T t = getAndClear();
        if (t != null) {
            try {
                t.close();
            } catch (Exception e) {
                // An exception of the declared type E is rethrown as is; any other checked
                // exception goes to LangUtils.throwRuntimeException so close() can still declare
                // only E.
                if (exceptionType.isInstance(e))
                    throw (E) e;
                LangUtils.throwRuntimeException(e);
            }
        }
    }

}

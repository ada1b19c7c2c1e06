package de.sytavia.swt.shared.lang;

/**
 * Helpers for exceptions.
 */
public class LangUtils {

    private LangUtils() {
    }

    /**
     * Always throws: a RuntimeException as it is, any checked exception wrapped in a RuntimeException.
     */
    public static void throwRuntimeException(Exception e) {
        // Never returns normally.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }
}

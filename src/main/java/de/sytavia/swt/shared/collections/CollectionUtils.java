/*
 * Hands out a typed empty enumeration by delegating to Collections.emptyEnumeration; the class
 * cannot be instantiated.
 */
package de.sytavia.swt.shared.collections;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> Enumeration<T> emptyEnumeration() {
        return Collections.emptyEnumeration();
    }
}

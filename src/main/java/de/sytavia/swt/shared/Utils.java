package de.sytavia.swt.shared;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Small string helpers shared by the singlejar and logging packages.
 */
public class Utils {

    private static final String[] UNITS = { "", "K", "M", "G", "T", "P", "E" };

    private Utils() {
    }

    /**
     * Returns true if s is null or has no characters.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Iterates over the fields of s between the separators, in order; empty fields are kept.
     *
     * @param trim whether each field is returned without leading and trailing white space.
     */
    public static Iterator<String> parseEnumeration(final String s, final char separator, final boolean trim) {
        // Empty fields are kept: "a,,b" gives "a", "", "b", "a," gives "a", "", and "" gives one
        // empty field.
        return new Iterator<String>() {
            /** Start of the next field, or -1 once the last field was returned. */
            private int start = 0;

            @Override
            public boolean hasNext() {
                return start >= 0;
            }

            @Override
            public String next() {
                if (start < 0) {
                    throw new NoSuchElementException();
                }
                int end = s.indexOf(separator, start);
                String field = s.substring(start, end < 0 ? s.length() : end);
                // -1 marks that the last field, the one after the last separator, has been
                // returned.
                start = end < 0 ? -1 : end + 1;
                return trim ? field.trim() : field;
            }
        };
    }

    /**
     * Formats a size in 1024-based units for log text, e.g. 1536 gives "1.5 K"; the caller adds the unit name.
     */
    public static String formatComputingUnitSize(long size) {
        int unit = 0;
        double value = size;
        // Stops at "E", so no index goes past UNITS. Math.abs scales negative sizes the same way.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact number is returned without a unit. The decimal separator follows
        // the default locale.
        return unit == 0 ? Long.toString(size) : String.format("%.1f %s", value, UNITS[unit]);
    }
}

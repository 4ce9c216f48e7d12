// Stand-in for the outside name-matching library's named-entity type constants.
package com.dorrolia.util;

import java.util.List;
import java.util.Locale;

/**
 * Entity types as small integers; the name of a type is its index in NAMES.
 */
public final class NEConstants {
    public static final int PERSON = 0;
    public static final int LOCATION = 1;
    public static final int ORGANIZATION = 2;
    private static final List<String> NAMES = List.of("PERSON", "LOCATION", "ORGANIZATION");

    private NEConstants() {
    }

    public static int parse(String name) throws InvalidNamedEntityTypeNameException {
        int type = NAMES.indexOf(name.toUpperCase(Locale.ROOT));
        if (type < 0) {
            throw new InvalidNamedEntityTypeNameException(name);
        }
        return type;
    }

    public static String toString(int type) {
        return type >= 0 && type < NAMES.size() ? NAMES.get(type) : null;
    }
}

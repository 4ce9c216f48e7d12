// Stand-in for the outside name-matching library's name properties, as named in name objects.
package com.dorrolia.rni;

import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

/**
 * Each property sets its value, given as text, on a name builder.
 */
public enum NameProperty {
    LANGUAGE("language"),
    HINT_LANGUAGE("hintLanguage"),
    SCRIPT("script"),
    UID("uid"),
    ENTITY_TYPE("entityType"),
    LANGUAGE_OF_ORIGIN("languageOfOrigin"),
    GENDER("gender");

    private final String propertyName;

    NameProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public static NameProperty lookupByName(String name) {
        for (NameProperty property : values()) {
            if (property.propertyName.equals(name)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Unknown name property: " + name);
    }

    public NameBuilder updateBuilder(NameBuilder builder, String value) {
        switch (this) {
            case LANGUAGE: return builder.language(LanguageCode.lookupByISO639(value));
            case HINT_LANGUAGE: return builder.hintLanguage(LanguageCode.lookupByISO639(value));
            case SCRIPT: return builder.script(ISO15924.valueOf(value));
            case UID: return builder.uid(value);
            case LANGUAGE_OF_ORIGIN: return builder.languageOfOrigin(LanguageCode.lookupByISO639(value));
            case GENDER: return builder.gender(value);
            default:
                try {
                    return builder.entityType(NEConstants.parse(value));
                } catch (InvalidNamedEntityTypeNameException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
        }
    }
}

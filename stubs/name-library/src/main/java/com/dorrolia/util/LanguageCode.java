// Stand-in for the outside name-matching library's language codes (ISO 639-3, with a default script).
package com.dorrolia.util;

import com.dorrolia.rosette.RosetteUnsupportedLanguageException;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The languages the stand-in supports. Any ISO 639 code Java knows is valid, but only these are
 * supported.
 */
public enum LanguageCode {
    UNKNOWN("xxx", ISO15924.Zyyy),
    ARABIC("ara", ISO15924.Arab),
    CHINESE("zho", ISO15924.Hani),
    ENGLISH("eng", ISO15924.Latn),
    FRENCH("fra", ISO15924.Latn),
    GERMAN("deu", ISO15924.Latn),
    GREEK("ell", ISO15924.Grek),
    HEBREW("heb", ISO15924.Hebr),
    ITALIAN("ita", ISO15924.Latn),
    JAPANESE("jpn", ISO15924.Jpan),
    KOREAN("kor", ISO15924.Kore),
    PORTUGUESE("por", ISO15924.Latn),
    RUSSIAN("rus", ISO15924.Cyrl),
    SPANISH("spa", ISO15924.Latn);

    private static final Set<String> ISO639 = Stream.concat(Stream.of("xxx"),
            Stream.of(Locale.getISOLanguages()).map(l -> Locale.of(l).getISO3Language()))
            .collect(Collectors.toSet());

    private final String iso6393;
    private final ISO15924 defaultScript;

    LanguageCode(String iso6393, ISO15924 defaultScript) {
        this.iso6393 = iso6393;
        this.defaultScript = defaultScript;
    }

    public String ISO639_3() {
        return iso6393;
    }

    public ISO15924 getDefaultScript() {
        return defaultScript;
    }

    public static boolean ISO639IsValid(String code) {
        return ISO639.contains(code);
    }

    public static LanguageCode lookupByISO639(String code) {
        for (LanguageCode language : values()) {
            if (language.iso6393.equals(code)) {
                return language;
            }
        }
        throw new RosetteUnsupportedLanguageException("Unsupported language: " + code);
    }

    /**
     * The first supported language whose default script is the given one, else UNKNOWN.
     */
    public static LanguageCode guess(ISO15924 script) {
        if (script == ISO15924.Latn) {
            return ENGLISH;
        }
        for (LanguageCode language : values()) {
            if (language.defaultScript == script) {
                return language;
            }
        }
        return UNKNOWN;
    }
}

// Stand-in for the outside name-matching library's name normalization and tokenization.
package com.dorrolia.rni.index;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Normalization is NFKC, lower case, marks removed, punctuation turned into spaces and spaces
 * collapsed; tokens are the space-separated parts of a normalized string.
 */
public final class NameStringNormalizer {
    private NameStringNormalizer() {
    }

    public static String normalize(String text, LanguageCode language, ISO15924 script, int entityType) {
        String folded = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        String unmarked = Normalizer.normalize(folded, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return Normalizer.normalize(unmarked, Normalizer.Form.NFC)
                .replaceAll("[\\p{P}\\p{S}\\s]+", " ").trim();
    }

    public static List<String> tokenize(String normalized) {
        return normalized.isEmpty() ? List.of() : Arrays.asList(normalized.split(" "));
    }

    /**
     * A prefix stopword is normalized like a name: one or more tokens.
     */
    public static String normalizePrefix(String text, LanguageCode language, ISO15924 script, int entityType) {
        return normalize(text, language, script, entityType);
    }

    /**
     * A regex stopword keeps its syntax: only NFKC and lower case apply.
     */
    public static String normalizeRegex(String text, LanguageCode language, ISO15924 script, int entityType) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
    }
}

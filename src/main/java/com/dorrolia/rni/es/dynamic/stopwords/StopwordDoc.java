/*
 * Represents one stopword entry, a prefix or a regex tied to a language and optionally an entity
 * type, and validates it on construction. The constructor checks each field in turn, raising
 * UnprocessableRequestException on bad input, then by default normalizes the text through
 * NameStringNormalizer using the language's default script. Builder always takes the normalizing
 * path, while fromNormalized rebuilds an already normalized entry without normalizing again.
 * getId, getKey and equals each pick a different subset of the fields, so callers must use the one
 * that matches their purpose.
 */
package com.dorrolia.rni.es.dynamic.stopwords;

import com.dorrolia.rni.es.UnprocessableRequestException;
import com.dorrolia.rni.es.dynamic.Document;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable POJO for stopword documents.
 */
public class StopwordDoc implements Document {
    /**
     * Marks an entry with no entity type; getKey omits the entity part when this value is held.
     */
    public static final int DEFAULT_ENTITY_TYPE = -1;
    public static final String STOPWORD_TYPE_REGEXES = "regexes";
    public static final String STOPWORD_TYPE_PREFIXES = "prefixes";
    private static final Set<String> VALID_STOPWORD_TYPES = Set.of(STOPWORD_TYPE_PREFIXES, STOPWORD_TYPE_REGEXES);

    private int entityType = DEFAULT_ENTITY_TYPE;
    private String lang;
    private String stopword;
    private String stopwordType;

    /**
     * Validation runs before normalization because normalizeStopword reads lang, stopwordType and
     * entityType, which must already be set and lower-cased.
     */
    StopwordDoc(String lang, String entityType, String stopword, String stopwordType, boolean normalize) {
        validateAndSetLanguage(lang);
        validateAndSetEntityType(entityType);
        validateAndSetStopword(stopword);
        validateAndSetStopwordType(stopwordType);

        if (normalize) {
            normalizeStopword();
        }
    }

    StopwordDoc(String lang, String entityType, String stopword, String stopwordType) {
        this(lang, entityType, stopword, stopwordType, true);
    }

    private void validateAndSetEntityType(String entityTypeString) {
        // A null entity type is allowed and maps to DEFAULT_ENTITY_TYPE; any other string must
        // parse or the request is rejected.
        if (entityTypeString == null) {
            this.entityType = DEFAULT_ENTITY_TYPE;
        } else {
            try {
                this.entityType = NEConstants.parse(entityTypeString);
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new UnprocessableRequestException("entityType must be a valid entity type", e);
            }
        }
    }

    private void validateAndSetLanguage(String lang) {
        if (lang == null || !LanguageCode.ISO639IsValid(lang)) {
            throw new UnprocessableRequestException("language must be a valid iso639 language code");
        }
        this.lang = lang;
    }

    private void validateAndSetStopword(String stopword) {
        // Null passes and is stored; only empty or whitespace-only text is rejected, so "  " fails
        // while null does not.
        if (stopword != null && stopword.isBlank()) {
            throw new UnprocessableRequestException("stopword cannot be an empty or whitespace only string");
        }
        this.stopword = stopword;
    }

    private void validateAndSetStopwordType(String stopwordType) {
        // Matching ignores case and the stored type is lower-cased, so "Regexes" becomes "regexes"
        // and later equality checks against the constants hold.
        if (stopwordType == null || !VALID_STOPWORD_TYPES.contains(stopwordType.toLowerCase(Locale.ROOT))) {
            throw new UnprocessableRequestException("invalid stopword type");
        }

        this.stopwordType = stopwordType.toLowerCase(Locale.ROOT);
    }

    private void normalizeStopword() {
        try {
            // A null stopword skips normalization and stays null; after the blank check, any
            // non-null value reaching here has visible text.
            if (this.stopword != null && !this.stopword.isEmpty()) {
                LanguageCode lc = LanguageCode.lookupByISO639(lang);
                ISO15924 script = lc.getDefaultScript();
                // Only "regexes" selects regex normalization; every other validated type, which
                // can only be "prefixes", goes to prefix normalization, and the input is trimmed
                // first in both cases.
                if (STOPWORD_TYPE_REGEXES.equals(stopwordType)) {
                    this.stopword = NameStringNormalizer.normalizeRegex(this.stopword.trim(), lc, script, entityType);
                } else {
                    this.stopword = NameStringNormalizer.normalizePrefix(this.stopword.trim(), lc, script, entityType);
                }

                // A non-empty input can still normalize to an empty string, which is rejected
                // rather than stored.
                if (this.stopword.isEmpty()) {
                    throw new UnprocessableRequestException("normalization cannot be performed on an empty string");
                }
            }
        } catch (RosetteUnsupportedLanguageException e) {
            throw new UnprocessableRequestException("language must be a valid supported iso639 language", e);
        }
    }

    public int getEntityType() {
        return entityType;
    }

    public String getLanguage() {
        return lang;
    }

    public String getStopword() {
        return stopword;
    }

    public String getStopwordType() {
        return stopwordType;
    }

    /**
     * Id of text, language and entity type, and of stopwordType unless it is prefixes, so a regex
     * and a prefix with the same text, language and entity type are two documents.
     */
    @Override
    public int getId() {
        int id = Objects.hash(lang, entityType, stopword);
        // stopwordType is stored lower-cased, so this comparison with the constant is exact.
        return STOPWORD_TYPE_PREFIXES.equals(stopwordType) ? id : Objects.hash(id, stopwordType);
    }

    public String getKey() {
        // Groups entries by type, language and entity type without the text; for example, type
        // "prefixes", language "eng" and no entity type give "prefixes_eng", so many stopwords
        // share one key.
        StringBuilder sb = new StringBuilder();
        sb.append(stopwordType).append("_").append(lang);
        if (entityType != DEFAULT_ENTITY_TYPE) {
            sb.append("_").append(NEConstants.toString(entityType));
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StopwordDoc that)) {
            return false;
        }
        return Objects.equals(lang, that.lang)
            && entityType == that.entityType
            && Objects.equals(stopword, that.stopword)
            && Objects.equals(stopwordType, that.stopwordType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lang, entityType, stopword, stopwordType);
    }

    /**
     * Skips normalization for text that is already normalized, while still validating every field;
     * a null entity type becomes DEFAULT_ENTITY_TYPE, and any other value is converted to a name
     * that the constructor parses back.
     */
    public static StopwordDoc fromNormalized(String lang, Integer entityType, String stopword, String stopwordType) {
        String etString = entityType == null ? null : NEConstants.toString(entityType);
        return new StopwordDoc(lang, etString, stopword, stopwordType, false);
    }

    /**
     * Collects raw values, all null until set, and checks nothing until build, where the
     * normalizing constructor validates them and may throw UnprocessableRequestException.
     */
    public static class Builder {
        private String language;
        private String entityType;
        private String stopword;
        private String stopwordType;

        /**
         * The language of the stopword.
         * @param lang iso 639 language code
         * @return builder instance
         */
        public Builder setLanguage(String lang) {
            this.language = lang;
            return this;
        }

        /**
         * The entity type of the stopword entry.
         * @param entityType entity type
         * @return builder instance
         */
        public Builder setEntityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        /**
         * The entity type of the stopword entry.
         * @param entityType entity type
         * @return builder instance
         */
        public Builder setEntityType(int entityType) {
            // Converts the numeric type to its name, which the constructor parses back with
            // NEConstants.parse.
            this.entityType = NEConstants.toString(entityType);
            return this;
        }

        /**
         * The stopword string.
         * @param stopword stopword value
         * @return builder instance
         */
        public Builder setStopword(String stopword) {
            this.stopword = stopword;
            return this;
        }

        /**
         * The type of stopword, either "prefixes" or "regexes".
         * @param stopwordType either "prefixes" or "regexes"
         * @return builder instance
         */
        public Builder setStopwordType(String stopwordType) {
            this.stopwordType = stopwordType;
            return this;
        }

        /**
         * Builds an instance of a {@link StopwordDoc}
         * @return an instance of a {@link StopwordDoc}
         */
        public StopwordDoc build() {
            return new StopwordDoc(language, entityType, stopword, stopwordType);
        }
    }
}

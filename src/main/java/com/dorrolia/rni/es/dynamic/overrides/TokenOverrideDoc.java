package com.dorrolia.rni.es.dynamic.overrides;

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
import java.util.regex.Pattern;

import org.elasticsearch.common.Strings;

/**
 * Represents a token-override document. Contains source language, target language, token1, token2,
 * score, entity type, override type, and force setting.
 */
public class TokenOverrideDoc implements Document {

    public static final int DEFAULT_ENTITY_TYPE = -1;
    /**
     * -1 lies outside the accepted 0.0 to 1.0 range, so it cannot be confused with a real score.
     */
    public static final double DEFAULT_SCORE = -1;
    public static final String DEFAULT_SELECTOR = "default";
    public static final Pattern SELECTOR_PATTERN = Pattern.compile("[a-zA-Z0-9]+");
    private static final Set<String> ACCEPTED_OVERRIDE_TYPES =
        Set.of("cognate", "nickname", "suppress", "variant");

    private String lang1;
    private String lang2;
    private int entityType = DEFAULT_ENTITY_TYPE;
    private double score = DEFAULT_SCORE;
    private boolean force;
    private String token1;
    private String token2;
    private String type;
    private String selector;

    TokenOverrideDoc(String lang1,
                     String lang2,
                     String entityType,
                     String token1,
                     String token2,
                     double score,
                     String type,
                     boolean force) {
        this(lang1, lang2, entityType, TokenOverrideDoc.DEFAULT_SELECTOR, token1, token2, score, type, force);
    }

    TokenOverrideDoc(String lang1,
                     String lang2,
                     String entityType,
                     String selector,
                     String token1,
                     String token2,
                     double score,
                     String type,
                     boolean force) {
        this.validateAndSetLanguages(lang1, lang2);
        this.validateAndSetEntityType(entityType);
        this.validateAndSetSelector(selector);
        this.validateAndSetTokens(token1, token2);
        this.validateAndSetScoreOrType(score, type);
        this.validateAndSetForce(force);
        // Order matters: languages come first because the reordering and normalization read them.
        // Score and type must be set before force, since the force check reads those fields.
        // Entity type must be set before normalizing, which passes it to the normalizer.
        // Reordering compares the tokens as given, before they are normalized.
        this.reorderLangsAndTokens();
        this.normalizeTokens();
    }

    private void validateAndSetSelector(String selector) {
        if (selector == null || selector.isBlank()) {
            // A null or blank selector falls back to DEFAULT_SELECTOR, which itself matches
            // SELECTOR_PATTERN.
            selector = TokenOverrideDoc.DEFAULT_SELECTOR;
        }
        if (!TokenOverrideDoc.SELECTOR_PATTERN.matcher(selector).matches()) {
            throw new UnprocessableRequestException("selector " + selector + " is not supported");
        }
        this.selector = selector;
    }

    private void validateAndSetTokens(String token1, String token2) {
        // either both tokens are null or neither of them are
        // if neither are null, neither can be empty
        boolean bothNull = token1 == null && token2 == null;
        boolean bothValid = !Strings.isNullOrEmpty(token1) && !Strings.isNullOrEmpty(token2);
        // Exactly one null token, or an empty token, is rejected.
        if (!(bothNull || bothValid)) {
            throw new UnprocessableRequestException("Both tokens must be either null or non-null/empty");
        }
        this.token1 = token1;
        this.token2 = token2;
    }

    private void validateAndSetLanguages(String lang1, String lang2) {
        // langs must be real iso639 language codes
        if (lang1 == null || !LanguageCode.ISO639IsValid(lang1)) {
            throw new UnprocessableRequestException("lang1 must be a valid iso639 language code");
        }
        if (lang2 == null || !LanguageCode.ISO639IsValid(lang2)) {
            throw new UnprocessableRequestException("lang2 must be a valid iso639 language code");
        }
        this.lang1 = lang1;
        this.lang2 = lang2;
    }

    private void validateAndSetScoreOrType(double score, String type) {
        // cannot set both score and type at the same time
        if (score != TokenOverrideDoc.DEFAULT_SCORE && type != null) {
            throw new UnprocessableRequestException("Cannot specify both score and type values");
        }
        // either one of them can be set
        if (score != TokenOverrideDoc.DEFAULT_SCORE) {
            this.validateAndSetScore(score);
        }
        if (type != null) {
            this.validateAndSetType(type);
        }
    }

    private void validateAndSetEntityType(String entityTypeString) {
        // A missing entity type is stored as DEFAULT_ENTITY_TYPE, which getKey leaves out of the
        // key.
        if (entityTypeString == null) {
            this.entityType = TokenOverrideDoc.DEFAULT_ENTITY_TYPE;
        } else {
            try {
                this.entityType = NEConstants.parse(entityTypeString);
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new UnprocessableRequestException("entityType must be a valid entity type", e);
            }
        }
    }

    private void validateAndSetScore(double score) {
        // Both bounds are inclusive: 0.0 and 1.0 are accepted.
        if (score < 0.0 || score > 1.0) {
            throw new UnprocessableRequestException("Override scores must be between 0.0 and 1.0");
        }
        this.score = score;
    }

    private void validateAndSetType(String type) {
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale. Matching
        // is case-insensitive and the type is stored lowercase, so "Cognate" is kept as "cognate".
        if (!ACCEPTED_OVERRIDE_TYPES.contains(type.toLowerCase(Locale.ROOT))) {
            throw new UnprocessableRequestException("invalid override type");
        }
        this.type = type.toLowerCase(Locale.ROOT);
    }

    private void validateAndSetForce(boolean force) {
        // cannot set force if neither score nor override type are set
        if (force && type == null && score == TokenOverrideDoc.DEFAULT_SCORE) {
            throw new UnprocessableRequestException("cannot specify force without either a score " +
                "or override type");
        }
        this.force = force;
    }

    private void reorderLangsAndTokens() {
        // if langs are the same, order the tokens lexicographically
        if (this.lang1.equals(this.lang2)) {
            // For one language, (b, a) becomes (a, b), so both input orders build the same doc.
            // String.compareTo compares UTF-16 code units and is case-sensitive.
            if (this.token1 != null && this.token2 != null && this.token1.compareTo(this.token2) > 0) {
                String tmp = this.token1;
                this.token1 = this.token2;
                this.token2 = tmp;
            }
        } else
            // order the languages alphabetically, except that English goes after any language
            // other than Spanish
            if ((this.lang1.equals("eng") &&
                !this.lang2.equals("spa")) ||
                (this.lang1.compareTo(this.lang2) > 0 &&
                    (!this.lang2.equals("eng") ||
                        this.lang1.equals("spa")))) {
                String tmp = this.lang1;
                this.lang1 = this.lang2;
                this.lang2 = tmp;
                tmp = this.token1;
                this.token1 = this.token2;
                this.token2 = tmp;
            }
    }

    /**
     * Normalizes the tokens of this token override. Normalization includes initial whitespace
     * trim, name string normalization, tokenization, and joining of normalized tokens
     */
    public void normalizeTokens() {
        try {
            // Checking only token1 is enough, because validateAndSetTokens guarantees both tokens
            // are null or both are non-null. When both are null, nothing is normalized.
            if (this.token1 != null) {
                // Each token is normalized with the language of its own side, which after
                // reordering may differ from the side it was given on. A language that passes the
                // ISO639 check but that lookupByISO639 rejects surfaces as
                // RosetteUnsupportedLanguageException.
                this.token1 = NameStringNormalizer.normalize(this.token1.trim(),
                    LanguageCode.lookupByISO639(this.lang1),
                    ISO15924.Zyyy, this.entityType);
                // A token of only whitespace passes validateAndSetTokens but is rejected here once
                // trimmed and normalized.
                if (this.token1.isBlank()) {
                    throw new UnprocessableRequestException("token1 cannot normalize to an empty " +
                        "string");
                }
                this.token2 = NameStringNormalizer.normalize(this.token2.trim(),
                    LanguageCode.lookupByISO639(this.lang2),
                    ISO15924.Zyyy, this.entityType);
                if (this.token2.isBlank()) {
                    throw new UnprocessableRequestException("token2 cannot normalize to an empty " +
                        "string");
                }
                this.token1 = String.join(" ", NameStringNormalizer.tokenize(this.token1));
                this.token2 = String.join(" ", NameStringNormalizer.tokenize(this.token2));
            }
        } catch (RosetteUnsupportedLanguageException e) {
            throw new UnprocessableRequestException("language must be a valid supported iso639 " +
                "language", e);
        }
    }

    /**
     * Get token1 of this token override
     *
     * @return token1
     */
    public String getToken1() {
        return this.token1;
    }

    /**
     * Get token2 of this token override
     *
     * @return token2
     */
    public String getToken2() {
        return this.token2;
    }

    /**
     * Get lang1 of this token override
     *
     * @return lang1
     */
    public String getLang1() {
        return this.lang1;
    }

    /**
     * Get lang2 of this token override
     *
     * @return lang2
     */
    public String getLang2() {
        return this.lang2;
    }

    /**
     * Get entityType of this token override
     *
     * @return entityType
     */
    public int getEntityType() {
        return this.entityType;
    }

    /**
     * Get score of this token override
     *
     * @return score
     */
    public double getScore() {
        return this.score;
    }

    /**
     * Get force of this token override
     *
     * @return force
     */
    public boolean getForce() {
        return this.force;
    }

    /**
     * Get type of this token override
     *
     * @return type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Get selector for this token override
     *
     * @return selector
     */
    public String getSelector() {
        return this.selector;
    }

    @Override
    public int getId() {
        // The id covers languages, entity type and tokens, and the selector unless it is the
        // default, so the same pair under two selectors is two documents. Docs differing only in
        // score, type or force share an id, although equals and hashCode tell them apart.
        int id = Objects.hash(lang1, lang2, entityType, token1, token2);
        return TokenOverrideDoc.DEFAULT_SELECTOR.equals(this.selector) ? id : Objects.hash(id, this.selector);
    }

    /**
     * Get document key for this token override.
     *
     * @return key
     */
    public String getKey() {
        // With no entity type and the default selector, deu and eng give "deu_eng". With selector
        // x1 they give "deu_eng-x1". A non-default entity type adds "_" plus its name before the
        // selector. SELECTOR_PATTERN excludes '-' and '_', so those separators never occur inside
        // a selector.
        return this.lang1 + "_" + this.lang2 +
            (this.entityType != TokenOverrideDoc.DEFAULT_ENTITY_TYPE ?
                "_" + NEConstants.toString(entityType) : "") +
            (!TokenOverrideDoc.DEFAULT_SELECTOR.equals(this.selector) ?
                "-" + this.selector : "");
    }

    /**
     * Get line representation of this token override.
     *
     * @return line
     */
    public String getLine() {
        StringBuilder sb = new StringBuilder();
        // Columns are tab-separated. Since score and type are exclusive, at most one third column
        // appears, e.g. "a\tb\t0.5/force" or "a\tb\tnickname".
        sb.append(this.token1).append("\t").append(this.token2);
        if (this.score != TokenOverrideDoc.DEFAULT_SCORE) {
            sb.append("\t").append(this.score);
            if (this.force) {
                sb.append("/force");
            }
        } else if (this.type != null) {
            sb.append("\t").append(this.type);
            if (this.force) {
                sb.append("/force");
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TokenOverrideDoc that)) return false;

        return Objects.equals(this.lang1, that.lang1) &&
            Objects.equals(this.lang2, that.lang2) &&
            Objects.equals(this.entityType, that.entityType) &&
            this.score == that.score &&
            this.force == that.force &&
            Objects.equals(this.token1, that.token1) &&
            Objects.equals(this.token2, that.token2) &&
            Objects.equals(this.type, that.type) &&
            Objects.equals(this.selector, that.selector);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.lang1, this.lang2, this.entityType, this.score, this.force,
            this.token1, this.token2, this.type, this.selector);
    }

    /**
     * Token override builder.
     */
    public static class Builder {

        private String lang1;
        private String token1;
        private String lang2;
        private String token2;
        private String entityType;
        /**
         * Score starts at the unset marker, and the languages start null, so build throws unless
         * both languages are set.
         */
        private double score = TokenOverrideDoc.DEFAULT_SCORE;
        private boolean force;
        private String type;
        private String selector = TokenOverrideDoc.DEFAULT_SELECTOR;

        /**
         * Set the source language of the builder
         *
         * @param lang1 source language
         * @return builder
         */
        public Builder setLang1(String lang1) {
            this.lang1 = lang1;
            return this;
        }

        /**
         * Set the token1 of the builder
         *
         * @param token1 token1
         * @return builder
         */
        public Builder setToken1(String token1) {
            this.token1 = token1;
            return this;
        }

        /**
         * Set the target language of the builder
         *
         * @param lang2 target language
         * @return builder
         */
        public Builder setLang2(String lang2) {
            this.lang2 = lang2;
            return this;
        }

        /**
         * Set the token2 of the builder
         *
         * @param token2 token2
         * @return builder
         */
        public Builder setToken2(String token2) {
            this.token2 = token2;
            return this;
        }

        /**
         * Set the entity type of the builder
         *
         * @param entityType entityType
         * @return builder
         */
        public Builder setEntityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        /**
         * Set the entity type of the builder
         *
         * @param entityType entityType
         * @return builder
         */
        public Builder setEntityType(int entityType) {
            // The int is turned back into a name so that the constructor's NEConstants.parse
            // validates it the same way as a string.
            this.entityType = NEConstants.toString(entityType);
            return this;
        }

        /**
         * Set the score of the builder
         *
         * @param score score
         * @return builder
         */
        public Builder setScore(double score) {
            this.score = score;
            return this;
        }

        /**
         * Set the force for the builder
         *
         * @param force force
         * @return builder
         */
        public Builder setForce(boolean force) {
            this.force = force;
            return this;
        }

        /**
         * Set the type of the builder
         *
         * @param type type
         * @return builder
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Set the selector for the token override document
         *
         * @param selector selector
         * @return builder
         */
        public Builder setSelector(String selector) {
            this.selector = selector;
            return this;
        }

        /**
         * Generate a token override document from specified settings.
         *
         * @return token override document
         */
        public TokenOverrideDoc build() {
            return new TokenOverrideDoc(this.lang1, this.lang2, this.entityType, this.selector,
                this.token1, this.token2,
                this.score, this.type, this.force);
        }
    }
}

/*
 * Converts token overrides between their forms. REST bodies and query parameters become
 * TokenOverrideDoc instances. Docs become index JSON, term queries, or TSV lines. Lines from the
 * static override files become docs, and search hits are grouped into sets by key. A profile name
 * is a key of the form lang1_lang2[_entityType][-selector], split by fromKey. A missing profile
 * name raises InvalidRequestException; bad content raises UnprocessableRequestException.
 */
package com.dorrolia.rni.es.dynamic.overrides;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.InvalidRequestException;
import com.dorrolia.rni.es.UnprocessableRequestException;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Conversions between token override documents, requests, index documents and data-file lines.
 */
public final class TokenOverrideDocUtils {

    private TokenOverrideDocUtils() {
    }

    /**
     * Mapping of the token override index: every field is a keyword but the score and force.
     */
    public static XContentBuilder getMapping() {
        try {
            // Builds the properties object that the index mapping declares.
            XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject("properties");
            // Seven fields are keywords, so they match only exactly, as the term filters of
            // buildTokenOverrideQuery need.
            for (String keyword : new String[] {"lang1", "lang2", "entityType", "selector", "token1", "token2", "type"}) {
                mapping.startObject(keyword).field("type", "keyword").endObject();
            }
            mapping.startObject("score").field("type", "double").endObject();
            mapping.startObject("force").field("type", "boolean").endObject();
            return mapping.endObject().endObject();
        } catch (IOException e) {
            // The builder writes in memory, and the IOException is rethrown unchecked so callers
            // need not declare it.
            throw new IllegalStateException("Cannot build the token override mapping", e);
        }
    }

    /**
     * Reads a body holding an array of overrides, or one override, each an object with the field
     * names of {@link TokenOverrideDoc.Builder}.
     */
    public static List<TokenOverrideDoc> parsePostRequest(XContentParser parser) throws IOException {
        List<TokenOverrideDoc> docs = new ArrayList<>();
        // Uses the current token when the parser has already advanced, and otherwise moves onto
        // the first token.
        XContentParser.Token token = parser.currentToken() == null ? parser.nextToken() : parser.currentToken();
        // An array body yields its elements; any other body is read as a single map, so one object
        // becomes a one-element list.
        for (Object fields : token == XContentParser.Token.START_ARRAY ? parser.list() : List.of(parser.map())) {
            // An array element that is not an object, such as a string, rejects the whole request.
            if (!(fields instanceof Map<?, ?> map)) {
                throw new UnprocessableRequestException("a token override must be an object");
            }
            // Each override must name token1 before it is accepted.
            docs.add(withTokens(toDoc(map)));
        }
        return docs;
    }

    /**
     * One override from the query parameters; without a body the profile name is required.
     */
    public static TokenOverrideDoc parsePostRequest(String profileName, String token1, String token2, double score,
                                                    String type, boolean force) {
        // The key fields come from the profile name and the rest from the parameters; a score
        // equal to DEFAULT_SCORE is later left out of the index JSON.
        return withTokens(fromKey(profileName).setToken1(token1).setToken2(token2).setScore(score).setType(type)
                .setForce(force).build());
    }

    /**
     * The overrides of one key, or null for all overrides.
     */
    public static TokenOverrideDoc parseGetRequest(String profileName) {
        // A null result makes buildTokenOverrideQuery match every document.
        return profileName == null ? null : fromKey(profileName).build();
    }

    public static TokenOverrideDoc parseGetRequest(String profileName, String token1, String token2) {
        return fromKey(profileName).setToken1(token1).setToken2(token2).build();
    }

    /**
     * The override is the token pair "token1,token2".
     */
    public static TokenOverrideDoc parseDeleteRequest(String profileName, String override) {
        // Splits at the first comma only: "a,b,c" gives token1 "a" and token2 "b,c", and "a" alone
        // leaves token2 null.
        String[] tokens = override.split(",", 2);
        return fromKey(profileName).setToken1(tokens[0]).setToken2(tokens.length > 1 ? tokens[1] : null).build();
    }

    /**
     * Matches the documents of the doc's key and, when it has tokens, of its token pair; a null doc
     * matches every document.
     */
    public static QueryBuilder buildTokenOverrideQuery(TokenOverrideDoc doc) {
        if (doc == null) {
            return QueryBuilders.matchAllQuery();
        }
        // Filter clauses match without affecting the score; language and selector must always
        // match.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("lang1", doc.getLang1()))
                .filter(QueryBuilders.termQuery("lang2", doc.getLang2()))
                .filter(QueryBuilders.termQuery("selector", doc.getSelector()));
        // A document without entity type has no entityType field.
        if (doc.getEntityType() == TokenOverrideDoc.DEFAULT_ENTITY_TYPE) {
            query.mustNot(QueryBuilders.existsQuery("entityType"));
        } else {
            // The entity type is compared in the NEConstants string form that
            // buildJsonTokenOverrideDoc stores.
            query.filter(QueryBuilders.termQuery("entityType", NEConstants.toString(doc.getEntityType())));
        }
        // token2 is filtered only together with token1, so a doc without token1 matches all pairs
        // of its key.
        if (doc.getToken1() != null) {
            query.filter(QueryBuilders.termQuery("token1", doc.getToken1()))
                    .filter(QueryBuilders.termQuery("token2", doc.getToken2()));
        }
        return query;
    }

    /**
     * The index document, with the builder's field names; unset entity type, score and type are
     * left out.
     */
    public static XContentBuilder buildJsonTokenOverrideDoc(TokenOverrideDoc doc) throws IOException {
        // The language, selector, token and force fields are always written.
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject()
                .field("lang1", doc.getLang1())
                .field("lang2", doc.getLang2())
                .field("selector", doc.getSelector())
                .field("token1", doc.getToken1())
                .field("token2", doc.getToken2())
                .field("force", doc.getForce());
        if (doc.getEntityType() != TokenOverrideDoc.DEFAULT_ENTITY_TYPE) {
            builder.field("entityType", NEConstants.toString(doc.getEntityType()));
        }
        if (doc.getScore() != TokenOverrideDoc.DEFAULT_SCORE) {
            builder.field("score", doc.getScore());
        }
        if (doc.getType() != null) {
            builder.field("type", doc.getType());
        }
        return builder.endObject();
    }

    /**
     * The overrides of the static files, as documents of their keys.
     */
    public static List<TokenOverrideDoc> getAllStaticOverrides() {
        List<TokenOverrideDoc> docs = new ArrayList<>();
        // Each static key maps to TSV lines. Each line becomes one doc carrying that key's
        // languages, entity type and selector.
        TokenScoreOverride.getStaticOverrides().forEach((key, lines) -> {
            for (TSVFile.Line line : lines) {
                String[] data = line.getData();
                TokenOverrideDoc.Builder builder = fromKey(key).setToken1(data[0]).setToken2(data[1]);
                // A two-column line keeps the default score, type and force.
                if (data.length > 2) {
                    // The third column is "score" or "type", either followed by "/force".
                    String[] scoreOrType = data[2].split("/");
                    // "0.8/force" gives score 0.8 with force true; "foo" is not a number, so it
                    // gives type "foo" with force false.
                    try {
                        builder.setScore(Double.parseDouble(scoreOrType[0]));
                    } catch (NumberFormatException e) {
                        builder.setType(scoreOrType[0]);
                    }
                    builder.setForce(scoreOrType.length > 1);
                }
                docs.add(builder.build());
            }
        });
        return docs;
    }

    public static void processSearchHit(SearchHit hit, Map<String, Set<TokenOverrideDoc>> dest) {
        TokenOverrideDoc doc = toDoc(hit.getSourceAsMap());
        // Docs are grouped by key; a set keeps one copy of docs that are equal.
        dest.computeIfAbsent(doc.getKey(), key -> new HashSet<>()).add(doc);
    }

    public static TSVFile.Line convertDocToLine(TokenOverrideDoc doc) {
        // The doc's line is split on tabs into TSV columns.
        return new TSVFile.Line(doc.getLine().split("\t"));
    }

    /**
     * A builder for the key "lang1_lang2[_entityType][-selector]", as getKey writes it.
     */
    private static TokenOverrideDoc.Builder fromKey(String profileName) {
        if (profileName == null) {
            throw new InvalidRequestException("Missing profileName");
        }
        // Splits at the first hyphen, so a selector may itself contain hyphens. "eng_spa_PERSON-x"
        // gives eng, spa, entity type PERSON and selector "x"; "eng_spa" has no entity type and a
        // null selector.
        String[] keyAndSelector = profileName.split("-", 2);
        String[] parts = keyAndSelector[0].split("_");
        // Keys with one part, or with four or more, are rejected.
        if (parts.length < 2 || parts.length > 3) {
            throw new UnprocessableRequestException("profileName must be lang1_lang2[_entityType][-selector]");
        }
        return new TokenOverrideDoc.Builder().setLang1(parts[0]).setLang2(parts[1])
                .setEntityType(parts.length > 2 ? parts[2] : null)
                .setSelector(keyAndSelector.length > 1 ? keyAndSelector[1] : null);
    }

    private static TokenOverrideDoc toDoc(Map<?, ?> fields) {
        TokenOverrideDoc.Builder builder = new TokenOverrideDoc.Builder();
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            // JSON values are taken as strings; score 0.5 becomes "0.5" and true becomes "true",
            // while null stays null.
            String value = Objects.toString(field.getValue(), null);
            switch (String.valueOf(field.getKey())) {
                case "lang1" -> builder.setLang1(value);
                case "lang2" -> builder.setLang2(value);
                case "token1" -> builder.setToken1(value);
                case "token2" -> builder.setToken2(value);
                case "entityType" -> builder.setEntityType(value);
                case "type" -> builder.setType(value);
                case "selector" -> builder.setSelector(value);
                // Any value other than "true", ignoring case, gives false.
                case "force" -> builder.setForce(Boolean.parseBoolean(value));
                case "score" -> {
                    try {
                        // A null score falls back to the default, and a non-numeric one rejects
                        // the document.
                        builder.setScore(value == null ? TokenOverrideDoc.DEFAULT_SCORE : Double.parseDouble(value));
                    } catch (NumberFormatException e) {
                        throw new UnprocessableRequestException("score must be a number");
                    }
                }
                // Any other field name rejects the override.
                default -> throw new UnprocessableRequestException("Unknown token override field " + field.getKey());
            }
        }
        return builder.build();
    }

    /**
     * An override to index must name its two tokens.
     */
    private static TokenOverrideDoc withTokens(TokenOverrideDoc doc) {
        // A null token1 rejects the override before it is indexed.
        if (doc.getToken1() == null) {
            throw new UnprocessableRequestException("token1 and token2 are required");
        }
        return doc;
    }
}

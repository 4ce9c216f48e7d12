/*
 * Converts stopwords between the forms the stopword endpoints use: a JSON request body, a profile
 * key string, a search query, an index document, and the index mapping. parsePostRequest and
 * createStopwordDoc both build StopwordDoc values through StopwordDoc.Builder. buildStopwordQuery
 * and buildJsonStopwordDoc read those values back through the getters. getAllStaticStopwords sends
 * every line of the static stopword files through createStopwordDoc. The class keeps no state.
 */
package com.dorrolia.rni.es.dynamic.stopwords;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.InvalidRequestException;
import com.dorrolia.rni.es.UnprocessableRequestException;
import com.dorrolia.rni.index.internal.StopPatterns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Conversions between stopword documents, requests and index documents.
 */
public final class StopwordDocUtils {

    /**
     * Private, because every member is static and the class is not meant to be instantiated.
     */
    private StopwordDocUtils() {
    }

    /**
     * Mapping of the stopword index: every field is a keyword but the entity type.
     */
    public static XContentBuilder getMapping() {
        try {
            // entityType is typed integer, matching the Integer that StopwordsDataFileHook casts
            // the source value to; the other three fields are keywords and match only exactly.
            return XContentFactory.jsonBuilder().startObject().startObject("properties")
                    .startObject("language").field("type", "keyword").endObject()
                    .startObject("entityType").field("type", "integer").endObject()
                    .startObject("stopword").field("type", "keyword").endObject()
                    .startObject("stopwordType").field("type", "keyword").endObject()
                    .endObject().endObject();
        } catch (IOException e) {
            // getMapping declares no checked exception, so an IOException from the builder is
            // wrapped in an unchecked one.
            throw new IllegalStateException("Cannot build the stopword mapping", e);
        }
    }

    /**
     * Reads a body holding an array of stopwords, or one stopword, each an object with the field
     * names of {@link StopwordDoc.Builder}.
     */
    public static List<StopwordDoc> parsePostRequest(XContentParser parser) throws IOException {
        List<StopwordDoc> docs = new ArrayList<>();
        // If the parser has not been advanced yet, the first token is read; otherwise the token it
        // already sits on decides the shape of the body.
        XContentParser.Token token = parser.currentToken() == null ? parser.nextToken() : parser.currentToken();
        // An array body yields its elements, and any other body is read as one object and wrapped
        // in a one-element list, so both shapes share the loop;
        // [{"stopword":"a"},{"stopword":"b"}] gives two docs, {"stopword":"a"} gives one.
        for (Object fields : token == XContentParser.Token.START_ARRAY ? parser.list() : List.of(parser.map())) {
            // Elements of an array may be strings or numbers, but only a map can be read field by
            // field.
            if (!(fields instanceof Map<?, ?> map)) {
                throw new UnprocessableRequestException("a stopword must be an object");
            }
            StopwordDoc.Builder builder = new StopwordDoc.Builder();
            for (Map.Entry<?, ?> field : map.entrySet()) {
                // Each value is passed to the builder as its string form, so an entityType of 3
                // arrives as "3", and a JSON null stays null.
                String value = Objects.toString(field.getValue(), null);
                switch (String.valueOf(field.getKey())) {
                    case "language" -> builder.setLanguage(value);
                    case "entityType" -> builder.setEntityType(value);
                    case "stopword" -> builder.setStopword(value);
                    case "stopwordType" -> builder.setStopwordType(value);
                    // One unknown field rejects the whole request, because nothing is returned
                    // until every element has been parsed.
                    default -> throw new UnprocessableRequestException("Unknown stopword field " + field.getKey());
                }
            }
            StopwordDoc doc = builder.build();
            // Only stopword is required here; any handling of a missing language, type or entity
            // type is left to StopwordDoc.Builder.build.
            if (doc.getStopword() == null) {
                throw new UnprocessableRequestException("stopword is required");
            }
            docs.add(doc);
        }
        return docs;
    }

    /**
     * A document for the key "stopwordType_language[_entityType]", as getKey writes it, with the
     * stopword, or with none to stand for the whole key.
     */
    public static StopwordDoc createStopwordDoc(String profileName, String stopword) {
        if (profileName == null) {
            throw new InvalidRequestException("Missing profileName");
        }
        // The key "stop_eng_2" gives stopwordType "stop", language "eng" and entityType "2", and
        // "stop_eng" gives no entity type; split drops trailing empty strings, so "stop_eng_" also
        // yields two parts.
        String[] parts = profileName.split("_");
        if (parts.length < 2 || parts.length > 3) {
            throw new UnprocessableRequestException("profileName must be stopwordType_language[_entityType]");
        }
        return new StopwordDoc.Builder().setStopwordType(parts[0]).setLanguage(parts[1])
                .setEntityType(parts.length > 2 ? parts[2] : null).setStopword(stopword).build();
    }

    /**
     * Matches the documents of the doc's key and, when it has a stopword, of that stopword.
     */
    public static QueryBuilder buildStopwordQuery(StopwordDoc doc) {
        // Every key field is a filter, so it must match exactly and does not affect scoring.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("language", doc.getLanguage()))
                .filter(QueryBuilders.termQuery("entityType", doc.getEntityType()))
                .filter(QueryBuilders.termQuery("stopwordType", doc.getStopwordType()));
        // Without this filter the query matches every stopword stored under the key.
        if (doc.getStopword() != null) {
            query.filter(QueryBuilders.termQuery("stopword", doc.getStopword()));
        }
        return query;
    }

    /**
     * The field names are the ones declared in getMapping, so each value lands in the keyword or
     * integer field meant for it.
     */
    public static XContentBuilder buildJsonStopwordDoc(StopwordDoc doc) throws IOException {
        return XContentFactory.jsonBuilder().startObject()
                .field("language", doc.getLanguage())
                .field("entityType", doc.getEntityType())
                .field("stopword", doc.getStopword())
                .field("stopwordType", doc.getStopwordType())
                .endObject();
    }

    /**
     * The stopwords of the static files, as documents of their keys.
     */
    public static List<StopwordDoc> getAllStaticStopwords() {
        // Stopwords are collected into one list across all static keys.
        List<StopwordDoc> docs = new ArrayList<>();
        StopPatterns.getStaticStopwords().forEach((key, lines) -> {
            for (TSVFile.Line line : lines) {
                // The first column of each TSV line is the stopword, and the file's key goes
                // through createStopwordDoc, so a key that does not have two or three
                // underscore-separated parts throws here.
                docs.add(createStopwordDoc(key, line.getData()[0]));
            }
        });
        return docs;
    }
}

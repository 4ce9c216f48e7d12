package com.dorrolia.rni.es.dynamic.overrides;

import com.dorrolia.names.util.TSVFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;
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
            XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject("properties");
            for (String keyword : new String[] {"lang1", "lang2", "entityType", "selector", "token1", "token2", "type"}) {
                mapping.startObject(keyword).field("type", "keyword").endObject();
            }
            mapping.startObject("score").field("type", "double").endObject();
            mapping.startObject("force").field("type", "boolean").endObject();
            return mapping.endObject().endObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot build the token override mapping", e);
        }
    }

    public static List<TokenOverrideDoc> parsePostRequest(XContentParser parser) throws IOException {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static TokenOverrideDoc parsePostRequest(String profileName, String token1, String token2, double score,
                                                    String type, boolean force) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static TokenOverrideDoc parseGetRequest(String profileName) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static TokenOverrideDoc parseGetRequest(String profileName, String token1, String token2) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static TokenOverrideDoc parseDeleteRequest(String profileName, String override) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static QueryBuilder buildTokenOverrideQuery(TokenOverrideDoc doc) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static XContentBuilder buildJsonTokenOverrideDoc(TokenOverrideDoc doc) throws IOException {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static List<TokenOverrideDoc> getAllStaticOverrides() {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static void processSearchHit(SearchHit hit, Map<String, Set<TokenOverrideDoc>> dest) {
        throw new UnsupportedOperationException("token overrides are not available yet");
    }

    public static TSVFile.Line convertDocToLine(TokenOverrideDoc doc) {
        return new TSVFile.Line(doc.getLine().split("\t"));
    }
}

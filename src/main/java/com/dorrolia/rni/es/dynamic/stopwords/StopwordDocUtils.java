package com.dorrolia.rni.es.dynamic.stopwords;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Conversions between stopword documents, requests and index documents.
 */
public final class StopwordDocUtils {

    private StopwordDocUtils() {
    }

    /**
     * Mapping of the stopword index: every field is a keyword but the entity type.
     */
    public static XContentBuilder getMapping() {
        try {
            return XContentFactory.jsonBuilder().startObject().startObject("properties")
                    .startObject("language").field("type", "keyword").endObject()
                    .startObject("entityType").field("type", "integer").endObject()
                    .startObject("stopword").field("type", "keyword").endObject()
                    .startObject("stopwordType").field("type", "keyword").endObject()
                    .endObject().endObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot build the stopword mapping", e);
        }
    }

    public static List<StopwordDoc> parsePostRequest(XContentParser parser) throws IOException {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }

    public static StopwordDoc createStopwordDoc(String profileName, String stopword) {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }

    public static QueryBuilder buildStopwordQuery(StopwordDoc doc) {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }

    public static XContentBuilder buildJsonStopwordDoc(StopwordDoc doc) throws IOException {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }

    public static List<StopwordDoc> getAllStaticStopwords() {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }
}

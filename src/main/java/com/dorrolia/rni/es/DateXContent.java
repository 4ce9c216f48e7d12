package com.dorrolia.rni.es;

import com.dorrolia.rni.match.date.DateSpec;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Utilities for serializing data objects into XContent to be used
 * by ElasticSearch.
 */
public final class DateXContent {
    private DateXContent() {

    }

    /**
     * Adds serialized date into XContentBuilder.
     *
     * @param builder XContentBuilder
     * @param date    the date to be added
     * @throws IOException if error generating JSON object
     */
    public static void addDateToBuilder(XContentBuilder builder, Date date) throws IOException {
        // Writes {"data": "<date>"}. "data" is the key DateXContentParser reads the date string
        // from.
        builder.startObject();
        builder.field("data", date.dataToString());
        builder.endObject();
    }

    /**
     * Adds list of serialized dates into XContentBuilder.
     *
     * @param builder XContentBuilder
     * @param dates   list of serialized dates to be added
     * @throws IOException if error generating JSON object
     */
    public static void addDateToBuilder(XContentBuilder builder, List<Date> dates) throws IOException {
        // Writes a JSON array of {"data": ...} objects in list order. An empty list gives [].
        builder.startArray();
        for (Date data : dates) {
            DateXContent.addDateToBuilder(builder, data);
        }
        builder.endArray();
    }

    /**
     * Adds serialized DateSpec into XContentBuilder.
     *
     * @param builder XContentBuilder
     * @param date    the date to be added
     * @return XContentBuilder
     * @throws IOException if error generating JSON object
     */
    public static XContentBuilder addDateToBuilder(XContentBuilder builder, DateSpec date) throws IOException {
        builder.startObject();
        builder.field("data", date.dataToString());
        // Returns the builder, so calls can be chained.
        return builder.endObject();
    }

    /**
     * Simple key/value holder. In DateXContentParser the key is the date string and the value is
     * its own format, or null.
     */
    public static class Pair<T, N> {
        T key;
        N value;

        Pair(T key, N value) {
            this.key = key;
            this.value = value;
        }

        T getKey() {
            return key;
        }

        N getValue() {
            return value;
        }
    }
}

package com.dorrolia.rni.es.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.elasticsearch.Build;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Builds the answer of the get version endpoint.
 */
public final class GetVersionResponseUtils {

    private GetVersionResponseUtils() {
    }

    /**
     * The plug-in's version, from its jar's manifest, and the version of Elasticsearch it runs in.
     */
    public static RestResponse getRestResponse() {
        try {
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject()
                    .field("pluginVersion", RNIPlugin.class.getPackage().getImplementationVersion())
                    .field("elasticsearchVersion", Build.current().version())
                    .endObject();
            return new RestResponse(RestStatus.OK, builder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

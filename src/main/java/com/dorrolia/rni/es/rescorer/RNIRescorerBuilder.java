package com.dorrolia.rni.es.rescorer;

import java.io.IOException;

import org.elasticsearch.TransportVersion;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.rescore.RescoreContext;
import org.elasticsearch.search.rescore.RescorerBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The rni_query rescorer: rescores the window with one RNI score function.
 */
public class RNIRescorerBuilder extends RescorerBuilder<RNIRescorerBuilder> {

    public static final String NAME = "rni_query";

    /**
     * Read from a stream.
     */
    public RNIRescorerBuilder(StreamInput in) throws IOException {
        super(in);
    }

    public static RNIRescorerBuilder fromXContent(XContentParser parser) throws IOException {
        throw new UnsupportedOperationException(NAME + " is not available yet");
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME).endObject();
    }

    @Override
    protected RescoreContext innerBuildContext(int windowSize, SearchExecutionContext context) throws IOException {
        throw new UnsupportedOperationException(NAME + " is not available yet");
    }

    @Override
    public RNIRescorerBuilder rewrite(QueryRewriteContext ctx) {
        return this;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersion.zero();
    }
}

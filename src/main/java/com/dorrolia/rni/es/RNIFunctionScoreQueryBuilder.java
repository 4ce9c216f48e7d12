package com.dorrolia.rni.es;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The function_score query under its own name, rni_function_score.
 */
public class RNIFunctionScoreQueryBuilder extends FunctionScoreQueryBuilder {

    public static final String NAME = "rni_function_score";

    /**
     * Read from a stream.
     */
    public RNIFunctionScoreQueryBuilder(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    public static RNIFunctionScoreQueryBuilder fromXContent(XContentParser parser) throws IOException {
        throw new UnsupportedOperationException(NAME + " is not available yet");
    }
}

/*
 * Registers the standard function_score query under its own name. Parsing is delegated to the
 * standard parser, and the parsed query is then copied into this class so that it carries its own
 * writeable name. The boost mode defaults to replace unless the request sets one.
 */
package com.dorrolia.rni.es;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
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

    /**
     * A copy of a parsed function_score query, with the boost mode replace unless it sets one.
     */
    private RNIFunctionScoreQueryBuilder(FunctionScoreQueryBuilder parsed) {
        super(parsed.query(), parsed.filterFunctionBuilders());
        scoreMode(parsed.scoreMode());
        // With no boost mode set, REPLACE makes the function score stand in place of the query
        // score rather than being multiplied with it.
        boostMode(parsed.boostMode() == null ? CombineFunction.REPLACE : parsed.boostMode());
        maxBoost(parsed.maxBoost());
        // The minimum score is copied only when one was parsed, so an unset minimum stays unset.
        if (parsed.getMinScore() != null) {
            setMinScore(parsed.getMinScore());
        }
        boost(parsed.boost());
        queryName(parsed.queryName());
    }

    @Override
    public String getWriteableName() {
        // This name is written to and looked up in the named-writeable stream registry, so it must
        // match the registered name.
        return NAME;
    }

    public static RNIFunctionScoreQueryBuilder fromXContent(XContentParser parser) throws IOException {
        return new RNIFunctionScoreQueryBuilder(FunctionScoreQueryBuilder.fromXContent(parser));
    }
}

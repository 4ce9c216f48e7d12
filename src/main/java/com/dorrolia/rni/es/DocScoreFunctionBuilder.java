package com.dorrolia.rni.es;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Entry point to RNI document score function: several fields, each scored by its mapped type.
 */
public class DocScoreFunctionBuilder extends RNIScoreFunctionBuilder<DocScoreFunctionBuilder> {

    public static final Parser PARSER = new Parser();

    public static final String NAME = "doc_score";

    public DocScoreFunctionBuilder() {
    }

    /**
     * Read from a stream.
     */
    public DocScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.endObject();
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        throw new UnsupportedOperationException("doc_score is not available yet");
    }

    /**
     * Read the JSON and create a {@link DocScoreFunctionBuilder}.
     */
    public static class Parser extends RNIScoreFunctionParser<DocScoreFunctionBuilder> {
        private static final Logger LOGGER = LogManager.getLogger(Parser.class.getName());

        @Override
        protected String getName() {
            return NAME;
        }

        @Override
        protected Logger logger() {
            return LOGGER;
        }

        @Override
        public DocScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException {
            parser.skipChildren();
            return new DocScoreFunctionBuilder();
        }
    }
}

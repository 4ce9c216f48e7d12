package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Locale;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.core.CheckedFunction;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionParser;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Base of the RNI score function parsers, with the helpers they share.
 */
public abstract class RNIScoreFunctionParser<T extends ScoreFunctionBuilder<T>> implements ScoreFunctionParser<T> {

    static final ParseField UNIVERSE = new ParseField("universe");

    /**
     * Name of the score function in the query DSL.
     */
    protected abstract String getName();

    protected abstract Logger logger();

    /**
     * The current value, which must be a string.
     */
    protected String parseStringValue(XContentParser parser) throws IOException {
        return parseValue(parser, XContentParser.Token.VALUE_STRING, XContentParser::text);
    }

    /**
     * The current value read by the reader, which must be of the expected token type.
     */
    protected <V> V parseValue(XContentParser parser, XContentParser.Token expected,
                               CheckedFunction<XContentParser, V, IOException> reader) throws IOException {
        if (parser.currentToken() != expected) {
            throw parsingException(parser, "field [%s] must be of type [%s] but was [%s]",
                    parser.currentName(), expected, parser.currentToken());
        }
        return reader.apply(parser);
    }

    /**
     * A parsing exception at the parser's location, its message prefixed by the function name.
     */
    protected ParsingException parsingException(XContentParser parser, String format, Object... args) {
        String msg = "[" + getName() + "] " + String.format(Locale.ROOT, format, args);
        logger().debug(msg);
        return new ParsingException(parser.getTokenLocation(), msg);
    }
}

/*
 * Reads a name_score function's JSON object token by token and turns it into a configured
 * NameScoreFunctionBuilder. Scalar values, and the object form of query_name, are dispatched by
 * key, and an unrecognised key raises a parsing exception. Once the object ends, field and
 * query_name must both be present. The query name is then completed, and the values pass through
 * the builder's setters, which apply their own range checks.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexQuery;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Read the JSON and create a {@link NameScoreFunctionBuilder}
 */
public class NameScoreFunctionParser extends RNIScoreFunctionParser<NameScoreFunctionBuilder> {

    static final ParseField QUERY_FIELD = new ParseField("field");

    /**
     * Each ParseField matches its snake_case key and also the camelCase spelling, which it treats
     * as a deprecated name.
     */
    static final ParseField QUERY_NAME = new ParseField("query_name", "queryName");

    static final ParseField WINDOW_SIZE_ALLOWANCE = new ParseField("window_size_allowance", "windowSizeAllowance");

    static final ParseField SCORE_TO_RESCORE_RESTRICTION = new ParseField(
            "score_to_rescore_restriction", "scoreToRescoreRestriction");

    private static final Logger LOGGER = LogManager.getLogger(
            NameScoreFunctionParser.class.getName());

    /**
     * Scoring function used by the ES Registry name to identify score functions.
     */
    @Override
    protected String getName() {
        return NameScoreFunctionBuilder.NAME;
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    @Override
    public NameScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException, ParsingException {
        String currentFieldName = null;
        XContentParser.Token token;
        String field = null;
        com.dorrolia.rni.match.Name queryName = null;
        // The two numeric defaults from NameIndexQuery hold when the JSON omits those keys, and
        // universeName stays null if universe is absent.
        double windowSizeAllowance = NameIndexQuery.DEFAULT_THINGS_TO_CHECK_ALLOWANCE;
        double scoreToRescoreRestriction = NameIndexQuery.DEFAULT_SCORE_TO_CHECK_RESTRICTION;
        String universeName = null;

        // Stops at the END_OBJECT that closes this function's object. Nested name objects are
        // consumed through their own END_OBJECT by NameXContentParser.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                // A value that arrives before any key throws NullPointerException here.
                Objects.requireNonNull(currentFieldName);
                if (QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    field = parseStringValue(parser);
                } else if (QUERY_NAME.match(currentFieldName, parser.getDeprecationHandler())) {
                    // A string such as "Smith|John" comes back from NameXContentParser as a
                    // one-element list holding a fielded name, and that element is kept.
                    queryName = NameXContentParser.parse(parser).get(0);
                } else if (WINDOW_SIZE_ALLOWANCE.match(currentFieldName, parser.getDeprecationHandler())) {
                    windowSizeAllowance = parseValue(parser, XContentParser.Token.VALUE_NUMBER,
                            XContentParser::doubleValue);
                } else if (SCORE_TO_RESCORE_RESTRICTION.match(currentFieldName, parser.getDeprecationHandler())) {
                    scoreToRescoreRestriction = parseValue(parser, XContentParser.Token.VALUE_NUMBER,
                            XContentParser::doubleValue);
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universeName = parseStringValue(parser);
                } else {
                    // An unknown key fails the whole parse instead of being skipped.
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            } else if (token == XContentParser.Token.START_OBJECT) {
                Objects.requireNonNull(currentFieldName);
                if (QUERY_NAME.match(currentFieldName, parser.getDeprecationHandler())) {
                    // The object form of query_name. If it parses as a null entry, queryName
                    // stays null and the both-required check below rejects it.
                    queryName = NameXContentParser.parse(parser).get(0);
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            }
        }

        if (field != null && queryName != null) {
            try {
                // Completion runs before the builder exists, so a name that cannot be completed
                // fails at parse time. The error is logged and rethrown as an
                // ElasticsearchException.
                queryName = queryName.obtainCompletedName();
            } catch (ImpossibleNameContentException e) {
                String msg = "Unable to complete query name: " + queryName;
                logger().error(msg, e);
                throw new ElasticsearchException(msg, e);
            }
            // The setter checks still apply here: a window_size_allowance of 0 or above 1, or a
            // negative score_to_rescore_restriction, throws IllegalArgumentException.
            return new NameScoreFunctionBuilder(field)
                .queryName(queryName)
                .universe(universeName)
                .windowSizeAllowance(windowSizeAllowance)
                .scoreToRescoreRestriction(scoreToRescoreRestriction);
        } else {
            throw parsingException(parser, "function requires setting both [%s] and [%s]",
                    QUERY_FIELD, QUERY_NAME);
        }
    }
}

/*
 * Carries a date_score request, made of a field name, a raw query date string and an optional
 * universe kept by the base builder, through JSON parsing, stream transport and rendering, and
 * then turns it into a DateScoreFunction on the shard. The nested Parser reads the JSON body into
 * a builder. doWriteTo and the StreamInput constructor must write and read field and queryDate in
 * the same order after the base state, and doXContent emits the keys the parser accepts. Only
 * doToFunction looks at the mapping: it expects an rni_date field and reads the query date with
 * that field's format.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Entry point to RNI date score function.
 */
public class DateScoreFunctionBuilder extends RNIScoreFunctionBuilder<DateScoreFunctionBuilder> {

    /**
     * Shared parser instance; DocScoreFunctionBuilder also uses it to build a date function from a
     * map body.
     */
    public static final Parser PARSER = new Parser();

    public static final String NAME = "date_score";

    static final ParseField QUERY_FIELD = new ParseField("field");

    /**
     * queryDate is accepted as a deprecated alternative to query_date; doXContent writes back
     * query_date.
     */
    static final ParseField QUERY_DATE = new ParseField("query_date", "queryDate");

    private final String field;

    /**
     * The query date as given; it is read with the field's format when the function is built.
     */
    private final String queryDate;

    public DateScoreFunctionBuilder(String fieldName, String queryDate) {
        // Both values are required, and null fails here with NullPointerException before the date
        // is read in any way.
        this.field = Objects.requireNonNull(fieldName);
        this.queryDate = Objects.requireNonNull(queryDate);
    }

    /**
     * Read from a stream.
     */
    public DateScoreFunctionBuilder(StreamInput in) throws IOException {
        // The base state is read first, matching the order in doWriteTo; reordering either side
        // breaks the stream.
        super(in);
        this.field = in.readString();
        this.queryDate = in.readString();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        out.writeString(field);
        out.writeString(queryDate);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.field(QUERY_FIELD.getPreferredName(), field);
        builder.field(QUERY_DATE.getPreferredName(), queryDate);
        // This method does not open the object it closes here, so every key has to be written
        // before this call.
        builder.endObject();
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        // The expected type name rni_date is passed along, and the cast below throws
        // ClassCastException for any field type object that is not a
        // DateSpecMapper.DateMappedFieldType.
        MappedFieldType mft = Utils.getMappedFieldType(field, "rni_date", context, LOGGER);
        String format = ((DateSpecMapper.DateMappedFieldType) mft).getFormat();
        // The date string is parsed only now, with the field's own format, so the same request can
        // be read differently on indices whose fields use different formats.
        return new DateScoreFunction(DateXContentParser.parseDate(queryDate, format),
                Utils.getFieldData(context, mft), mft, getUniverse());
    }

    @Override
    protected boolean doEquals(DateScoreFunctionBuilder other) {
        // Equality and hashing use the raw date string, so the same date written in two ways gives
        // two different builders.
        return super.doEquals(other)
            && Objects.equals(this.field, other.field)
            && Objects.equals(this.queryDate, other.queryDate);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), this.field, this.queryDate);
    }

    /**
     * Read the JSON and create a {@link DateScoreFunctionBuilder}.
     */
    public static class Parser extends RNIScoreFunctionParser<DateScoreFunctionBuilder> {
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
        public DateScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException {
            String currentFieldName = null;
            String field = null;
            String queryDate = null;
            String universeName = null;
            XContentParser.Token token;
            // Tokens are read until the END_OBJECT that closes the body. A FIELD_NAME token
            // records the key, and the value token after it is routed by that key.
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentFieldName = parser.currentName();
                } else if (QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    field = parseStringValue(parser);
                } else if (QUERY_DATE.match(currentFieldName, parser.getDeprecationHandler())) {
                    queryDate = parseStringValue(parser);
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universeName = parseStringValue(parser);
                } else {
                    // Any key other than field, query_date or universe fails the parse.
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            }
            // universe can be missing, but field and query_date cannot; a body holding only
            // {"field":"dob"} fails here.
            if (field == null || queryDate == null) {
                throw parsingException(parser, "function requires setting both [%s] and [%s]",
                        QUERY_FIELD, QUERY_DATE);
            }
            // When no universe key was present, universe receives null.
            return new DateScoreFunctionBuilder(field, queryDate).universe(universeName);
        }
    }
}

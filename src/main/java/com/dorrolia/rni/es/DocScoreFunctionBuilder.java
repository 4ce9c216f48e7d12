/*
 * Carries a doc_score request, a list of field, value and weight entries plus an optional
 * universe, through JSON parsing, stream transport and rendering, and on the shard turns it into
 * one DocScoreFunction. doToFunction looks up each field's mapping and chooses a child function by
 * the mapped type. rni_name and rni_date fields get a body map that goes through the name_score or
 * date_score parser as if it had arrived in a query, other date types are rejected, and all
 * remaining types get a ValueScoreFunction. The nested Parser checks each entry, gives a missing
 * weight the value 1, and rejects an empty list.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * Entry point to RNI document score function: several fields, each scored by its mapped type.
 */
public class DocScoreFunctionBuilder extends RNIScoreFunctionBuilder<DocScoreFunctionBuilder> {

    public static final Parser PARSER = new Parser();

    public static final String NAME = "doc_score";

    static final ParseField FIELDS = new ParseField("fields");

    /**
     * One field of the query document: the value to match against the field and its weight in the
     * mean.
     */
    public record FieldValue(String field, Object value, double weight) {
    }

    private final List<FieldValue> fields;

    public DocScoreFunctionBuilder(List<FieldValue> fields) {
        // List.copyOf makes the held list unmodifiable and throws NullPointerException on a null
        // entry.
        this.fields = List.copyOf(fields);
    }

    /**
     * Read from a stream.
     */
    public DocScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        // Each entry is read as field, generic value and then weight, the order doWriteTo writes
        // them in after the base state.
        this.fields = in.readCollectionAsList(i -> new FieldValue(i.readString(), i.readGenericValue(), i.readDouble()));
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        // Entries are written in list order, so the reader rebuilds each weight at the same
        // position.
        out.writeCollection(fields, (o, f) -> {
            o.writeString(f.field());
            o.writeGenericValue(f.value());
            o.writeDouble(f.weight());
        });
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.startArray(FIELDS.getPreferredName());
        for (FieldValue f : fields) {
            // Each entry is rendered with the field, value and weight keys that parseField
            // accepts.
            builder.startObject().field("field", f.field()).field("value", f.value()).field("weight", f.weight())
                    .endObject();
        }
        builder.endArray();
        builder.endObject();
    }

    /**
     * Each field gets the function of its mapped type: name_score and date_score for the RNI types,
     * a plain value similarity for the others.
     */
    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) throws IOException {
        List<ScoreFunction> functions = new ArrayList<>(fields.size());
        double[] weights = new double[fields.size()];
        for (int i = 0; i < weights.length; i++) {
            FieldValue f = fields.get(i);
            // An unmapped field fails the whole function instead of scoring 0.
            MappedFieldType mft = context.getFieldType(f.field());
            if (mft == null) {
                throw new IllegalArgumentException(String.format("Field [%s] is not mapped", f.field()));
            }
            // The mapped type name is upper-cased to find the enum constant, so rni_name becomes
            // RNI_NAME. A type name with no constant makes valueOf throw IllegalArgumentException.
            PairwiseMatchType type = PairwiseMatchType.valueOf(mft.typeName().toUpperCase(Locale.ENGLISH));
            // The body imitates a JSON request to the other function's parser and uses the key
            // names that parser accepts.
            Map<String, Object> body = new HashMap<>();
            body.put("field", f.field());
            // The universe is copied only when it is set, so the child parser finds the key
            // missing rather than null.
            if (getUniverse() != null) {
                body.put(RNIScoreFunctionParser.UNIVERSE.getPreferredName(), getUniverse());
            }
            if (type == PairwiseMatchType.RNI_NAME) {
                body.put(NameScoreFunctionParser.QUERY_NAME.getPreferredName(), f.value());
                functions.add(toFunction(NameScoreFunctionBuilder.PARSER, body, context));
            } else if (type == PairwiseMatchType.RNI_DATE) {
                // date_score needs a string, so the value goes through String.valueOf; a name
                // value above is passed unconverted.
                body.put(DateScoreFunctionBuilder.QUERY_DATE.getPreferredName(), String.valueOf(f.value()));
                functions.add(toFunction(DateScoreFunctionBuilder.PARSER, body, context));
            } else if (type.isDate()) {
                throw new IllegalArgumentException(String.format("Field [%s] of type [%s] cannot be scored", f.field(),
                        mft.typeName()));
            } else {
                // sourcePath gives the source paths that feed the field, so a value held under a
                // multi-field's parent, an alias's target or a copied field still counts.
                functions.add(new DocScoreFunction.ValueScoreFunction(f.field(), context.sourcePath(mft.name()), type,
                        f.value(), context));
            }
            weights[i] = f.weight();
        }
        return new DocScoreFunction(functions, weights);
    }

    /**
     * The function that the parser makes of the body, as if the body were given in a query.
     */
    private static ScoreFunction toFunction(RNIScoreFunctionParser<?> parser, Map<String, Object> body,
                                            SearchExecutionContext context) throws IOException {
        // The body is wrapped as an XContent parser that is closed after use. fromXContent runs
        // the same checks as for a real query, and toFunction then builds the child right away
        // with this context.
        try (XContentParser bodyParser = Utils.wrapObject(body)) {
            return parser.fromXContent(bodyParser).toFunction(context);
        }
    }

    @Override
    protected boolean doEquals(DocScoreFunctionBuilder other) {
        // Order matters, because the same entries in another order give a different builder.
        return super.doEquals(other) && fields.equals(other.fields);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), fields);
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

        /**
         * Body {"fields": [{"field": f, "value": v, "weight": w}], "universe": u}; the weight
         * defaults to 1.
         */
        @Override
        public DocScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException {
            String currentFieldName = null;
            List<FieldValue> fields = new ArrayList<>();
            String universeName = null;
            XContentParser.Token token;
            // The fields key is taken only when an array starts. Any other value under fields
            // fails the UNIVERSE check and reaches the error.
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentFieldName = parser.currentName();
                } else if (token == XContentParser.Token.START_ARRAY
                        && FIELDS.match(currentFieldName, parser.getDeprecationHandler())) {
                    // parser.list() reads the whole array into plain maps and values; a second
                    // fields key appends to the same list.
                    for (Object entry : parser.list()) {
                        fields.add(parseField(parser, entry));
                    }
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universeName = parseStringValue(parser);
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            }
            // Rejecting an empty or missing array, together with the positive-weight check in
            // parseField, keeps the weight sum of the mean above 0.
            if (fields.isEmpty()) {
                throw parsingException(parser, "function requires a non-empty [%s] array", FIELDS);
            }
            return new DocScoreFunctionBuilder(fields).universe(universeName);
        }

        private FieldValue parseField(XContentParser parser, Object entry) {
            // An entry is accepted only if it is a map with a string field, a non-null value and
            // no keys other than field, value and weight. {"field":"city","value":"abc"} gets
            // weight 1, while a weight of 0, a negative weight or a weight given as the string "2"
            // is rejected.
            if (entry instanceof Map<?, ?> map && map.get("field") instanceof String field && map.get("value") != null
                    && map.keySet().stream().allMatch(k -> k.equals("field") || k.equals("value") || k.equals("weight"))) {
                // A weight key present with a null value gets no default: null fails the Number
                // test below.
                Object weight = map.containsKey("weight") ? map.get("weight") : 1;
                if (weight instanceof Number w && w.doubleValue() > 0) {
                    return new FieldValue(field, map.get("value"), w.doubleValue());
                }
            }
            throw parsingException(parser, "each of [%s] needs a [field], a [value] and an optional positive [weight], got %s",
                    FIELDS, entry);
        }
    }
}

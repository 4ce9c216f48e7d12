/*
 * Maps an rni_date field: each document value is parsed into a DateSpec by DateXContentParser,
 * split by LuceneDateUtils into per-part values that go to child FieldMappers built one per
 * IndexFields entry, and stored whole as serialized binary doc values under the field's full path.
 * The Builder creates those child builders up front and builds them under a child context named
 * after the field, so their names nest under it. At query time DateMappedFieldType.termQuery
 * parses the query value the same way, using the format stored on the field type, and turns it
 * into FILTER clauses over the same child fields. The allowNullValue setting decides whether empty
 * dates are kept as a date with no parts.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneDateUtils;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.plugins.common.internal.PluginDateQueryVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.DocumentParserContext;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperBuilderContext;
import org.elasticsearch.index.mapper.ObjectMapper;
import org.elasticsearch.index.mapper.SourceValueFetcher;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.XContentType;

/**
 * The mapper for the <code>rni_date</code> field type.
 */
public final class DateSpecMapper extends FieldMapper {
    private static final Logger LOGGER = LogManager.getLogger(DateSpecMapper.class.getName());

    /**
     * Shared static parameter set whose allowNullValue flag decides, here and in
     * DateXContentParser, whether empty or null dates become a date with no parts instead of being
     * dropped or rejected.
     */
    private static final DateScoreFunction.Params PARAM = ParameterProfile.getStaticParameterSet(DateScoreFunction.Params.class);

    /**
     * Child mappers keyed by leaf name; parse() looks each derived field up here, and iterator()
     * returns them as this mapper's sub-mappers.
     */
    private Map<String, FieldMapper> indexFieldMappers;

    /**
     * Kept so getMergeBuilder() can make a new Builder, whose constructor needs it to create the
     * child builders.
     */
    private final IndexSettings indexSettings;

    private DateSpecMapper(String name, MappedFieldType mappedFieldType, FieldMapper.BuilderParams builderParams, Map<String, FieldMapper> indexFieldMappers, IndexSettings indexSettings) {
        super(name, mappedFieldType, builderParams);
        this.indexFieldMappers = indexFieldMappers;
        this.indexSettings = indexSettings;
    }

    /**
     * Get the MappedFieldType.
     * @return a MappedFieldType for this field.
     */
    @Override
    public DateMappedFieldType fieldType() {
        return (DateMappedFieldType) super.fieldType();
    }

    @Override
    protected String contentType() {
        return "rni_date";
    }

    public static final class DateMappedFieldType extends RNIMappedFieldType {

        /**
         * Pattern from the mapping's format parameter, or null; set in Builder.build() and passed
         * to every parse for this field, where a non-empty value overrides a per-date format.
         */
        private String format;

        DateMappedFieldType(String name) {
            super(name);
        }

        @Override
        public String typeName() {
            return "rni_date";
        }

        @Override
        public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
            // Returns the value as found in the document source, without parsing it into a
            // DateSpec.
            return SourceValueFetcher.identity(name(), context, format);
        }

        @Override
        public Query termQuery(Object value, @Nullable SearchExecutionContext context) {
            // Term values can arrive as BytesRef; decoding them as UTF-8 lets the string checks
            // below work on them.
            if (value instanceof BytesRef) {
                //TODO: Correctly handle BytesRef for ES.
                value = ((BytesRef)value).utf8ToString();
            }
            DateSpec date;
            try {
                //attempt to parse xcontent
                XContentType type = XContentFactory.xContentType(value.toString());
                if (type == null) {
                    date = DateXContentParser.parseDate(value.toString(), format);
                } else {
                    try (XContentParser dateQueryParser = XContentFactory.xContent(type)
                            .createParser(XContentParserConfiguration.EMPTY, value.toString())) {
                        // Only the first date is used; with a null match type, a date without a
                        // field format is parsed with its own format field or, lacking one, by
                        // DateSpecBuilder.dateFromString.
                        date = DateXContentParser.parseDateSpecs(dateQueryParser, format, null).get(0);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to parse query date: " + value, e);
                // termQuery cannot throw IOException, so parse failures leave as an unchecked
                // exception.
                throw new RuntimeException("Failed to parse query date: " + value, e);
            }
            QuerySpec spec = LuceneDateUtils.buildQuerySpec(new DateIndexQuery(date));
            // The prefix of this field's name and a dot points the spec's field names at the child
            // fields; FILTER clauses restrict matches without adding to the score.
            return spec.accept(new PluginDateQueryVisitor(name() + ".", BooleanClause.Occur.FILTER));
        }

        public String getFormat() {
            return this.format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }


    /**
     * Used by the format parameter's initializer to read the format stored on an existing mapper.
     */
    private static DateSpecMapper toType(FieldMapper in) {
        return (DateSpecMapper) in;
    }

    /**
     * The builder for the <code>rni_date</code> field type.
     */
    public static class Builder extends FieldMapper.Builder {

        /**
         * The format parameter is not updatable (second argument false), defaults to null and,
         * when a builder is initialised from a mapper, takes that mapper's stored format.
         */
        private FieldMapper.Parameter<String> format = FieldMapper.Parameter.stringParam("format", false, m -> toType(m).fieldType().getFormat(), null);

        private List<Mapper.Builder> indexFieldBuilders;
        private final IndexSettings indexSettings;

        /**
         * Construct a builder for the <code>rni_date</code> field type.
         *
         * @param name    the name of this field.
         * @param indexSettings index settings
         */
        public Builder(final String name, IndexSettings indexSettings) {
            super(name);
            this.indexSettings = indexSettings;
            // One child builder for every IndexFields value, made at construction so that build()
            // and a merge both produce the full set.
            this.indexFieldBuilders = new ArrayList<>(IndexFields.values().length);
            for (IndexFields indexField : IndexFields.values()) {
                this.indexFieldBuilders.add(Utils.makeBuilder(indexField, indexSettings));
            }
        }

        @Override
        protected FieldMapper.Parameter<?>[] getParameters() {
            return new FieldMapper.Parameter<?>[]{format};
        }

        @Override
        public DateSpecMapper build(MapperBuilderContext context) {
            // Children are built in a context named after this field with dynamic mapping off, so
            // their full names become the field name, a dot and the child name, matching the
            // prefix termQuery uses.
            MapperBuilderContext withName = context.createChildContext(this.leafName(), ObjectMapper.Dynamic.FALSE);
            Map<String, FieldMapper> indexFieldMappers = new HashMap<>();
            for (Mapper.Builder b : indexFieldBuilders) {
                // Keyed by leaf name, the name parse() looks up for each derived field.
                indexFieldMappers.put(b.leafName(), (FieldMapper) b.build(withName));
            }

            // The field type gets the full dotted name, which termQuery uses as the prefix for
            // child field names.
            DateMappedFieldType mappedFieldType = new DateMappedFieldType(context.buildFullName(this.leafName()));
            mappedFieldType.setFormat(format.getValue());

            return new DateSpecMapper(this.leafName(),
                    mappedFieldType,
                    builderParams(this, context),
                    indexFieldMappers, indexSettings);
        }

        public String contentType() {
            return "rni_date";
        }

    }


    @Override
    public void parse(DocumentParserContext context) throws IOException {
        XContentParser parser = context.parser();

        // Only the first parsed date is indexed, whether the source holds one date or an array of
        // dates. A null or empty date that null values do not allow, or an empty array, is not
        // indexed.
        List<DateSpec> dates = DateXContentParser.parseDateSpecs(parser, fieldType().getFormat(), null);
        DateSpec date = dates.isEmpty() ? null : dates.get(0);
        if (date == null) {
            return;
        }
        Collection<DateFieldSpec> fields;
        // With null values allowed, a date with no year, month, day or century, such as the one
        // built from the NULL marker, gets no child fields and is kept only in doc values.
        if (PARAM.allowNullValue
                && !date.isYearSpecified()
                && !date.isMonthSpecified()
                && !date.isDaySpecified()
                && !date.isCenturySpecified()) {
            fields = Collections.EMPTY_LIST;
        } else {
            fields = LuceneDateUtils.deriveFieldsForDate(date);
        }
        for (DateFieldSpec field : fields) {
            String fieldName = field.getField().fieldName();
            FieldMapper fieldMapper = indexFieldMappers.get(fieldName);
            // Each derived value is wrapped in its own parser and handed to the matching child
            // mapper, as if the document held that value under the child field.
            if (field.isBinary()) {
                fieldMapper.parse(context.switchParser(Utils.wrapObject(field.getBinaryValue())));
            } else {
                fieldMapper.parse(context.switchParser(Utils.wrapObject(field.getIntValue())));
            }
        }
        context = context.switchParser(Utils.wrapObject(date.asStringArray()));

        // Doc values are keyed by the field's full path; if a field for this path is already in
        // the document, the serialized date is added to it instead of a second field being made.
        BinaryFieldMapper.CustomBinaryDocValuesField field =
                (BinaryFieldMapper.CustomBinaryDocValuesField) context.doc().getByKey(fullPath());
        if (field == null) {
            field = new BinaryFieldMapper.CustomBinaryDocValuesField(fullPath(), date.serialize());
            context.doc().addWithKey(fullPath(), field);
        } else {
            field.add(date.serialize());
        }
    }

    /**
     * An array of dates comes to parse() whole, so that only its first date is indexed.
     */
    @Override
    public boolean parsesArrayValue() {
        return true;
    }

    @Override
    protected void parseCreateField(DocumentParserContext context) {
        throw new UnsupportedOperationException("This should never be called because we overrode parse()");
    }

    @Override
    public Iterator<Mapper> iterator() {
        // Returns a copy of the child mappers, so removing through the iterator leaves the map
        // unchanged.
        return new ArrayList<Mapper>(indexFieldMappers.values()).iterator();
    }

    @Override
    public FieldMapper.Builder getMergeBuilder() {
        // init copies this mapper's parameter values, here format, into a fresh builder, which
        // also recreates the child builders from indexSettings.
        return new DateSpecMapper.Builder(leafName(), indexSettings).init(this);
    }
}

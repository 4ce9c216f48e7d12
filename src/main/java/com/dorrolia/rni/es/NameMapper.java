/*
 * Indexes rni_name fields. parse reads one or more names from the document, turns each into
 * normalized tokens, indexes each token through a keyword sub-mapper in the field's key sub-field,
 * and stores the name's JSON form in one multi-valued binary doc value at the field path.
 * NameMappedFieldType answers term queries by parsing the query name the same way and combining
 * term queries on its keys, so indexing and querying both depend on keys producing the same
 * tokens. Builder creates the key sub-mapper in a child context named after the field, and
 * iterator exposes it as the only sub-mapper.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.Name;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.DocumentParserContext;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperBuilderContext;
import org.elasticsearch.index.mapper.ObjectMapper;
import org.elasticsearch.index.mapper.SourceValueFetcher;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.XContentType;

/**
 * The mapper for the <code>rni_name</code> field type: each name's normalized tokens are indexed as
 * keys in the "key" sub-field, and the names are kept in binary doc values for scoring.
 */
public final class NameMapper extends FieldMapper {
    private static final Logger LOGGER = LogManager.getLogger(NameMapper.class.getName());
    private static final String KEY_FIELD = "key";

    /**
     * Keyword mapper for the key sub-field; each token is parsed through it as its own value.
     */
    private final FieldMapper keyMapper;
    /**
     * Kept so that getMergeBuilder can build a new Builder.
     */
    private final IndexSettings indexSettings;

    private NameMapper(String name, MappedFieldType mappedFieldType, FieldMapper.BuilderParams builderParams,
                       FieldMapper keyMapper, IndexSettings indexSettings) {
        super(name, mappedFieldType, builderParams);
        this.keyMapper = keyMapper;
        this.indexSettings = indexSettings;
    }

    @Override
    protected String contentType() {
        return "rni_name";
    }

    /**
     * The normalized tokens of the name, completed first; a name that cannot be completed has none.
     */
    static List<String> keys(Name name) {
        try {
            // The name is completed before normalizing, so the language, script and entity type
            // used come from the completed name.
            Name completed = name.obtainCompletedName();
            return NameStringNormalizer.tokenize(NameStringNormalizer.normalize(completed.getText(),
                    completed.getLanguage(), completed.getScript(), completed.getEntityType()));
        } catch (ImpossibleNameContentException e) {
            LOGGER.debug("Name has no keys: " + name, e);
            return List.of();
        }
    }

    public static final class NameMappedFieldType extends RNIMappedFieldType {

        NameMappedFieldType(String name) {
            super(name);
        }

        @Override
        public String typeName() {
            return "rni_name";
        }

        @Override
        public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
            return SourceValueFetcher.identity(name(), context, format);
        }

        /**
         * Documents sharing a key with the query name, given as text or as a JSON name object.
         */
        @Override
        public Query termQuery(Object value, @Nullable SearchExecutionContext context) {
            // A query value can arrive as a BytesRef; it is turned into text first.
            if (value instanceof BytesRef) {
                value = ((BytesRef) value).utf8ToString();
            }
            List<Name> names;
            try {
                // Text recognized as an XContent type is parsed as that; anything else is wrapped
                // as a plain value, so plain text and a JSON name object both work.
                XContentType type = XContentFactory.xContentType(value.toString());
                XContentParser parser = type == null ? Utils.wrapObject(value.toString())
                        : XContentFactory.xContent(type).createParser(XContentParserConfiguration.EMPTY, value.toString());
                names = NameXContentParser.parse(parser);
            } catch (IOException e) {
                LOGGER.error("Failed to parse query name: " + value, e);
                throw new IllegalArgumentException("Failed to parse query name: " + value, e);
            }
            BooleanQuery.Builder query = new BooleanQuery.Builder();
            for (Name name : names) {
                if (name != null) {
                    for (String key : keys(name)) {
                        // Each key becomes an optional clause on the key sub-field, so a query
                        // name with keys a and b matches documents holding either one.
                        query.add(new TermQuery(new Term(name() + "." + KEY_FIELD, key)), BooleanClause.Occur.SHOULD);
                    }
                }
            }
            BooleanQuery built = query.build();
            // When no clause was added, because every name was null or had no keys, a
            // MatchNoDocsQuery carrying a reason is returned.
            return built.clauses().isEmpty() ? new MatchNoDocsQuery("query name has no keys") : built;
        }
    }

    /**
     * The builder for the <code>rni_name</code> field type.
     */
    public static class Builder extends FieldMapper.Builder {
        private final KeywordFieldMapper.Builder keyBuilder;
        private final IndexSettings indexSettings;

        public Builder(final String name, IndexSettings indexSettings) {
            super(name);
            this.indexSettings = indexSettings;
            // The key sub-field is a keyword field named key, which build places under the field's
            // own name.
            this.keyBuilder = new KeywordFieldMapper.Builder(KEY_FIELD, indexSettings);
        }

        @Override
        protected FieldMapper.Parameter<?>[] getParameters() {
            // The field accepts no mapping parameters.
            return new FieldMapper.Parameter<?>[0];
        }

        @Override
        public NameMapper build(MapperBuilderContext context) {
            // The child context gives the key mapper a full name under the field's name, the same
            // field.key name that termQuery searches.
            MapperBuilderContext withName = context.createChildContext(this.leafName(), ObjectMapper.Dynamic.FALSE);
            return new NameMapper(this.leafName(),
                    new NameMappedFieldType(context.buildFullName(this.leafName())),
                    builderParams(this, context),
                    keyBuilder.build(withName), indexSettings);
        }

        public String contentType() {
            return "rni_name";
        }
    }

    @Override
    public void parse(DocumentParserContext context) throws IOException {
        // One field value can hold several names, since NameXContentParser returns a list.
        for (Name name : NameXContentParser.parse(context.parser())) {
            // A null entry is a null name that allowNullValue does not allow; it is not indexed, nor
            // is a name without keys (no letters), which could not be scored.
            List<String> keys = name == null ? List.of() : keys(name);
            if (keys.isEmpty()) {
                continue;
            }
            for (String key : keys) {
                // switchParser hands each key to the keyword mapper as if it were the document's
                // value, giving one indexed term per key.
                keyMapper.parse(context.switchParser(Utils.wrapObject(key)));
            }
            XContentBuilder json = XContentFactory.jsonBuilder();
            NameXContent.addNameToBuilder(json, name);
            byte[] bytes = BytesReference.toBytes(BytesReference.bytes(json));
            BinaryFieldMapper.CustomBinaryDocValuesField field =
                    (BinaryFieldMapper.CustomBinaryDocValuesField) context.doc().getByKey(fullPath());
            if (field == null) {
                context.doc().addWithKey(fullPath(), new BinaryFieldMapper.CustomBinaryDocValuesField(fullPath(), bytes));
            } else {
                field.add(bytes);
            }
        }
    }

    @Override
    protected void parseCreateField(DocumentParserContext context) {
        // parse is overridden, so the base flow that would call this method does not run here.
        throw new UnsupportedOperationException("This should never be called because we overrode parse()");
    }

    @Override
    public Iterator<Mapper> iterator() {
        // The key mapper is the only sub-mapper returned.
        List<Mapper> mappers = new ArrayList<>();
        mappers.add(keyMapper);
        return mappers.iterator();
    }

    @Override
    public FieldMapper.Builder getMergeBuilder() {
        // init copies this mapper's state into a new builder, and indexSettings is passed on for
        // the new key builder.
        return new NameMapper.Builder(leafName(), indexSettings).init(this);
    }
}

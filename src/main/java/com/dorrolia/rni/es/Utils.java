/*
 * Helpers for the RNI mappers and score functions. They check and fetch a field's mapped type and
 * field data, build integer sub-field mappers, and re-parse any value so a mapper can read it.
 * They also write and read a NameBuilder over a stream. The write and the read rely on the same
 * field order, so a change to one must be matched in the other.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.script.ScriptCompiler;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * Helpers shared by the RNI field mappers and score functions.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The mapped type of the field, which must exist and be of the given type.
     */
    public static MappedFieldType getMappedFieldType(String field, String typeName, SearchExecutionContext context,
                                                     Logger logger) {
        MappedFieldType mft = context.getFieldType(field);
        // A missing field and a field of another type give the same error, which is logged before
        // it is thrown.
        if (mft == null || !typeName.equals(mft.typeName())) {
            String msg = String.format("Field [%s] must be of type [%s]", field, typeName);
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return mft;
    }

    public static IndexFieldData<?> getFieldData(SearchExecutionContext context, MappedFieldType mft) {
        // Field data is requested for the SEARCH operation, as scoring reads it.
        return context.getForField(mft, MappedFieldType.FielddataOperation.SEARCH);
    }

    /**
     * The builder of the integer sub-field that indexes one part of a date.
     */
    public static Mapper.Builder makeBuilder(IndexFields indexField, IndexSettings indexSettings) {
        // An integer field without a script, named by the index field.
        return new NumberFieldMapper.Builder(indexField.fieldName(), NumberFieldMapper.NumberType.INTEGER,
                ScriptCompiler.NONE, indexSettings);
    }

    /**
     * A parser positioned on the value, as a field mapper expects it.
     */
    public static XContentParser wrapObject(Object value) throws IOException {
        // The value is serialized to JSON and parsed back from those bytes.
        XContentBuilder builder = XContentFactory.jsonBuilder().value(value);
        XContentParser parser = JsonXContent.jsonXContent.createParser(XContentParserConfiguration.EMPTY,
                BytesReference.bytes(builder).streamInput());
        // Advances onto the first token, for example VALUE_STRING for a string or START_OBJECT for
        // a map, so the parser sits on the value as a mapper expects.
        parser.nextToken();
        return parser;
    }

    public static void writeNameBuilder(StreamOutput out, NameBuilder name) throws IOException {
        // A presence flag comes first; a null name writes only false, which readNameBuilder turns
        // back into null.
        out.writeBoolean(name != null);
        if (name != null) {
            // The order is data, fielded data, language, hint language, script, uid, entity type,
            // language of origin, gender. readNameBuilder reads in this same order.
            out.writeOptionalString(name.data());
            out.writeOptionalStringArray(name.fieldedData());
            // Languages are written as ISO 639-3 codes and the script by its name(); null values
            // are written as absent.
            out.writeOptionalString(name.language() == null ? null : name.language().ISO639_3());
            out.writeOptionalString(name.hintLanguage() == null ? null : name.hintLanguage().ISO639_3());
            out.writeOptionalString(name.script() == null ? null : name.script().name());
            out.writeOptionalString(name.uid());
            // The entity type is always present, written as a variable-length int.
            out.writeVInt(name.entityType());
            out.writeOptionalString(name.languageOfOrigin() == null ? null : name.languageOfOrigin().ISO639_3());
            out.writeOptionalString(name.gender());
        }
    }

    public static NameBuilder readNameBuilder(StreamInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        // The data is read first because the builder is created from it; fielded data is set only
        // when present.
        NameBuilder name = NameBuilder.data(in.readOptionalString());
        String[] fieldedData = in.readOptionalStringArray();
        if (fieldedData != null) {
            name.setFieldedData(fieldedData);
        }
        // The chained calls run left to right, so the stream is read in the same order it was
        // written.
        return name.language(language(in.readOptionalString()))
                .hintLanguage(language(in.readOptionalString()))
                .script(script(in.readOptionalString()))
                .uid(in.readOptionalString())
                .entityType(in.readVInt())
                .languageOfOrigin(language(in.readOptionalString()))
                .gender(in.readOptionalString());
    }

    private static LanguageCode language(String code) {
        // A null code stays null; otherwise the ISO 639 code written above is looked up.
        return code == null ? null : LanguageCode.lookupByISO639(code);
    }

    private static ISO15924 script(String code) {
        // Mirrors the name() written for the script; a null code stays null.
        return code == null ? null : ISO15924.valueOf(code);
    }
}

package com.dorrolia.rni.es;

import java.util.Map;

import org.elasticsearch.index.fielddata.FieldDataContext;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.BinaryFieldMapper;
import org.elasticsearch.index.mapper.IndexType;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.TextSearchInfo;

/**
 * Base of the RNI field types: the values are kept in binary doc values for scoring, and queries
 * go to the sub-fields.
 */
public abstract class RNIMappedFieldType extends MappedFieldType {

    protected RNIMappedFieldType(String name) {
        super(name, IndexType.docValuesOnly(), false, Map.of());
    }

    /**
     * A match query takes its text whole, as a term query does, and so reaches termQuery.
     */
    @Override
    public TextSearchInfo getTextSearchInfo() {
        return TextSearchInfo.SIMPLE_MATCH_WITHOUT_TERMS;
    }

    /**
     * The binary doc values, read as a binary field reads them.
     */
    @Override
    public IndexFieldData.Builder fielddataBuilder(FieldDataContext fieldDataContext) {
        return new BinaryFieldMapper.BinaryFieldType(name()).fielddataBuilder(fieldDataContext);
    }
}

// Stand-in for the outside name-matching library's visitor that builds the Lucene query for a date.
package com.dorrolia.rni.plugins.common.internal;

import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.QueryVisitor;

import java.util.List;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Each sub-field value becomes a clause on "prefix + sub-field name"; a date with no known part
 * matches nothing.
 */
public class PluginDateQueryVisitor implements QueryVisitor<Query> {
    private final String prefix;
    private final BooleanClause.Occur occur;

    public PluginDateQueryVisitor(String prefix, BooleanClause.Occur occur) {
        this.prefix = prefix;
        this.occur = occur;
    }

    @Override
    public Query visit(List<DateFieldSpec> fields) {
        if (fields.isEmpty()) {
            return new MatchNoDocsQuery("date has no known part");
        }
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        for (DateFieldSpec field : fields) {
            String name = prefix + field.getField().fieldName();
            query.add(field.isBinary() ? new TermQuery(new Term(name, field.getBinaryValue()))
                    : IntPoint.newExactQuery(name, field.getIntValue()), occur);
        }
        return query.build();
    }
}

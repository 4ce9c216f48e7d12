/*
 * Reads stopword documents back from the index and groups them by key, then turns each group into
 * TSV lines. The superclass receives the timeout property name and the endpoint utilities, and it
 * supplies the hits that getSearchHitProcessor folds into a shared map of key to set. asTSVLine
 * then writes each set as single-column lines, one per stopword.
 */
package com.dorrolia.rni.es.dynamic.stopwords;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.dynamic.DynamicDataFileHook;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.SearchHit;

/**
 * Stopwords data file hook, which hands the stopwords of the index to the matching library.
 */
public class StopwordsDataFileHook extends DynamicDataFileHook<StopwordDoc> {

    /**
     * Name of the property the superclass reads its timeout from.
     */
    public static final String TIMEOUT_PROPERTY = "bt.stopwords.timeout";

    private static final Logger LOG = Loggers.getLogger(StopwordsDataFileHook.class, StopwordsDataFileHook.class.getName());

    public StopwordsDataFileHook(ElasticsearchDynamicConfigurationEndpointUtils elasticsearchDynamicConfigurationEndpointUtils) {
        super(elasticsearchDynamicConfigurationEndpointUtils, TIMEOUT_PROPERTY);
    }

    @Override
    public BiConsumer<SearchHit, Map<String, Set<StopwordDoc>>> getSearchHitProcessor() {
        return (hit, dest) -> {
            Map<String, Object> source = hit.getSourceAsMap();
            // entityType is cast to Integer because the mapping indexes it as an integer, while
            // the other fields are keyword strings.
            StopwordDoc doc = StopwordDoc.fromNormalized((String) source.get("language"),
                    (Integer) source.get("entityType"), (String) source.get("stopword"),
                    (String) source.get("stopwordType"));
            // computeIfAbsent creates the key's set on the first hit for that key, and later hits
            // with the same key are added to that set.
            dest.computeIfAbsent(doc.getKey(), key -> new HashSet<>()).add(doc);
        };
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    protected Iterable<TSVFile.Line> asTSVLine(Set<StopwordDoc> docs) {
        // A key missing from the index has no stopwords; each stopword is a line of one column.
        return docs == null ? new ArrayList<>() : docs.stream()
            .map(doc -> new TSVFile.Line(doc.getStopword()))
            .toList();
    }
}

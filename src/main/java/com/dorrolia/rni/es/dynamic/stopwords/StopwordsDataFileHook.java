package com.dorrolia.rni.es.dynamic.stopwords;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.dynamic.DynamicDataFileHook;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;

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

    public static final String TIMEOUT_PROPERTY = "bt.stopwords.timeout";

    private static final Logger LOG = Loggers.getLogger(StopwordsDataFileHook.class, StopwordsDataFileHook.class.getName());

    public StopwordsDataFileHook(ElasticsearchDynamicConfigurationEndpointUtils elasticsearchDynamicConfigurationEndpointUtils) {
        super(elasticsearchDynamicConfigurationEndpointUtils, TIMEOUT_PROPERTY);
    }

    @Override
    public BiConsumer<SearchHit, Map<String, Set<StopwordDoc>>> getSearchHitProcessor() {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    protected Iterable<TSVFile.Line> asTSVLine(Set<StopwordDoc> docs) {
        throw new UnsupportedOperationException("stopwords are not available yet");
    }
}

/*
 * Adapts the generic dynamic data file hook to token-override documents. It passes a timeout
 * property name up to the superclass and supplies a logger. It also provides a search-hit
 * processor that takes each hit with a map from strings to document sets, and a converter that
 * turns a document set into TSV lines.
 */
package com.dorrolia.rni.es.dynamic.overrides;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.dynamic.DynamicDataFileHook;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.SearchHit;

/**
 * token override data file hook which handles invoking the proper methods to handle token override
 * Elasticsearch REST operations.
 */
public class TokenOverrideDataFileHook extends DynamicDataFileHook<TokenOverrideDoc> {

    /**
     * Property name passed to the superclass constructor as the timeout setting key.
     */
    public static final String TIMEOUT_PROPERTY = "bt.override.timeout";

    private static final Logger LOG = Loggers.getLogger(TokenOverrideDataFileHook.class, TokenOverrideDataFileHook.class.getName());

    /**
     * Constructor
     *
     * @param elasticsearchDynamicConfigurationEndpointUtils utils to use for processing
     */
    public TokenOverrideDataFileHook(ElasticsearchDynamicConfigurationEndpointUtils elasticsearchDynamicConfigurationEndpointUtils) {
        super(elasticsearchDynamicConfigurationEndpointUtils, TIMEOUT_PROPERTY);
    }

    @Override
    public BiConsumer<SearchHit, Map<String, Set<TokenOverrideDoc>>> getSearchHitProcessor() {
        return TokenOverrideDocUtils::processSearchHit;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    protected Iterable<TSVFile.Line> asTSVLine(Set<TokenOverrideDoc> docs) {
        // A null set yields an empty list instead of failing. Converted lines are collected into a
        // set, so equal lines collapse and line order is not guaranteed.
        return docs == null ? new ArrayList<>() : docs.stream()
            .map(TokenOverrideDocUtils::convertDocToLine)
            .collect(Collectors.toSet());
    }
}

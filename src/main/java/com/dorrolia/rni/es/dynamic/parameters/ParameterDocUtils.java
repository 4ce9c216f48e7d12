package com.dorrolia.rni.es.dynamic.parameters;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Utilities for dealing with parameters in ElasticSearch.
 *
 */
public final class ParameterDocUtils {
    /**
     * Field names of the indexed JSON document; mapToParamIndex, buildParameterIndex and the query
     * builders must all use these same three names.
     */
    private static final String PROFILE = "profile";
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_VALUE = "param_value";

    private ParameterDocUtils() {

    }

    /**
     * Translate list of parameters to a map of values
     * @param parameterDocList list of parameters
     * @return translated value
     */
    public static Map<String, String> indexListToMap(Collection<ParameterDoc> parameterDocList) {
        // Key is profile, a dot, then name: profile "u1/default" with name "x" gives
        // "u1/default.x". When two docs share a key, the later one in iteration order wins. A null
        // collection yields an empty map, and a null profile or name appears as "null" in the key.
        Map<String, String> parameterIndexMap = new HashMap<>();
        if (parameterDocList != null) {
            for (ParameterDoc param : parameterDocList) {
                String key = param.getParameterProfile() + "." + param.getParameterName();
                parameterIndexMap.put(key, param.getParameterValue());
            }
        }
        return parameterIndexMap;
    }

    /**
     * Translate a single {@link ParameterDoc} into a map
     * @param parameterDoc doc to translate
     * @return translated value
     */
    public static Map<String, String> indexInstanceToMap(ParameterDoc parameterDoc) {
        // List.of rejects null, so a null doc throws NullPointerException rather than giving an
        // empty map.
        return indexListToMap(List.of(parameterDoc));
    }

    /**
     * Converts the results from an Elasticsearch request to a {@link ParameterDoc}
     * @param searchResult parameter request as a map
     * @return extracted {@link ParameterDoc}
     */
    public static ParameterDoc mapToParamIndex(Map<String, Object> searchResult) {
        // Fields absent from the source stay null. Any field other than the three known ones
        // throws, and a null field value throws NullPointerException on toString.
        ParameterDoc parameterDoc = new ParameterDoc();
        for (Map.Entry<String, Object> entry : searchResult.entrySet()) {
            switch (entry.getKey()) {
                case PROFILE:
                    parameterDoc.setParameterProfile(entry.getValue().toString());
                    break;
                case PARAM_NAME:
                    parameterDoc.setParameterName(entry.getValue().toString());
                    break;
                case PARAM_VALUE:
                    parameterDoc.setParameterValue(entry.getValue().toString());
                    break;
                default:
                    throw new RosetteRuntimeException("Unexpected field " + entry.getKey());
            }
        }
        return parameterDoc;
    }

    /**
     * Builds new parameters for Elasticsearch request
     * @param parameter new parameter value
     * @return request for ES
     * @throws IOException exception
     */
    public static XContentBuilder buildParameterIndex(ParameterDoc parameter) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder
                .startObject()
                .field(PARAM_NAME, parameter.getParameterName())
                .field(PARAM_VALUE, parameter.getParameterValue())
                .field(PROFILE, parameter.getParameterProfile())
                .endObject();
        return builder;
    }

    /**
     * Builds the query for a hook to search for a specific parameter.
     */
    public static QueryBuilder buildQueryToSearchParameter(String universe, String paramName) {
        // The universe argument is matched as an exact term against the whole profile field.
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery(PROFILE, universe))
                .must(QueryBuilders.termQuery(PARAM_NAME, paramName));
    }

    /**
     * Builds the query for a hook to search for a specific profile.
     * @param universe universe
     * @param profile profile
     * @return ES query
     */
    public static QueryBuilder buildQueryToSearchUniverseAndProfile(String universe, String profile) {
        // Profiles are stored as "universe/profile", so universe "u1" with profile "default"
        // matches only "u1/default".
        return QueryBuilders.termQuery(PROFILE, universe + "/" + profile);
    }

    /**
     * Builds the query for a hook to search for a parameters pertaining to a universe.
     * @param universe universe
     * @return ES query
     */
    public static QueryBuilder buildQueryToSearchUniverse(String universe) {
        // A regexp query must match the whole term: "u1/.*" matches "u1/default" but not
        // "u10/default".
        return QueryBuilders.regexpQuery(PROFILE, universe + "/.*");
    }

    /**
     * Handles a single search hit from a dynamic endpoint search.
     * @param hit the hit to process.
     * @param dest the set to store the processed hit.
     */
    public static void processSearchHit(SearchHit hit, Set<ParameterDoc> dest) {
        // Set membership uses ParameterDoc.equals, which includes the value, so hits that differ
        // only in value are both kept.
        dest.add(ParameterDocUtils.mapToParamIndex(hit.getSourceAsMap()));
    }
}

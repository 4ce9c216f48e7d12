package com.dorrolia.rni.es.dynamic;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Generates common objects used in handling dynamic elasticsearch indices.
 * These can be found in the endpoints to POST, GET, and DELETE all elements
 * in a dynamic index.
 */
public class ElasticsearchDynamicConfigurationEndpointUtils {

    /**
     * Used both as the search size and as the index result window, so a single search can ask for
     * every document.
     */
    protected static final int MAX_RESULTS_TO_RETURN = Integer.MAX_VALUE;

    /**
     * Name of the index or alias with which to use.
     */
    protected String indexName;

    /**
     * Initializes a new instance of ElasticsearchDynamicConfigurationEndpointUtils based on the configured
     * index name.
     *
     * @param index The name of the index or alias with which to use.
     */
    public ElasticsearchDynamicConfigurationEndpointUtils(final String index) {
        this.indexName = index;
    }

    /**
     * Creates the index request for an index based on parameters retrieved when the utils are configured.
     *
     * @param mapping The mapping for the index request.
     * @return the create index request.
     */
    public CreateIndexRequest getCreateIndexRequest(XContentBuilder mapping) {
        // "0-all" keeps a replica on every data node. The max_result_window must be at least the
        // search size, or searches sized with MAX_RESULTS_TO_RETURN are rejected.
        return new CreateIndexRequest(indexName)
                // by default, ensures all shards are fully replicated
                .settings(Settings.builder()
                        .put("index.auto_expand_replicas", "0-all")
                        // allow for larger results (retrieving all parameters)
                        .put("index.max_result_window", MAX_RESULTS_TO_RETURN))
                .mapping(mapping);
    }

    /**
     * Creates a search request for the dynamic index from the query to use for the search.
     *
     * @param queryBuilder the query to use for the search.
     * @return a search request for the given query.
     */
    public SearchRequest getSearchRequest(final QueryBuilder queryBuilder) {
        return new SearchRequest().indices(indexName)
                .source(new SearchSourceBuilder().query(queryBuilder).size(MAX_RESULTS_TO_RETURN));
    }

    /**
     * Creates a search request for the dynamic index for the entire index.
     *
     * @return a search request for the given query.
     */
    public SearchRequest getAllDocumentsRequest() {
        // Matches every document and asks for up to MAX_RESULTS_TO_RETURN hits, so the whole index
        // is read in one response. Total hits are counted up to the same number, so that
        // processSearchResults sees when the index holds too many documents.
        return new SearchRequest().indices(indexName).source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(MAX_RESULTS_TO_RETURN)
                .trackTotalHitsUpTo(MAX_RESULTS_TO_RETURN));
    }

    /**
     * Creates a DeleteByQueryRequest from the provided queryBuilder.
     *
     * @param queryBuilder the query to use for the search.
     * @return a delete by query request to delete the documents returned by the query.
     */
    public DeleteByQueryRequest getDeletionRequest(final QueryBuilder queryBuilder) {
        return new DeleteByQueryRequest(indexName).setQuery(queryBuilder);
    }

    /**
     * Creates a DeleteByQueryRequest which deletes all parameters on the index and alias.
     *
     * @return a delete by query request to delete all documents returned by the query.
     */
    public DeleteByQueryRequest deleteAllParametersRequest() {
        // Same as getDeletionRequest with a match-all query. It removes the documents but leaves
        // the index and its mapping in place.
        return new DeleteByQueryRequest(indexName).setQuery(QueryBuilders.matchAllQuery());
    }

    /**
     * Creates a request to index the contents of the builder.
     * @param builder The source to add to the index.
     * @param id the id for the index request.
     * @return The IndexRequest to add documents to the index.
     */
    public IndexRequest getIndexRequest(XContentBuilder builder, int id) {
        // The numeric id becomes the document id, so indexing a second document with the same id
        // replaces the first.
        return new IndexRequest(indexName).source(builder).id(Integer.toString(id));
    }

    /**
     * Creates a bulk index request which will index the provided docs into Elasticsearch.
     *
     * @param <T> The type of information the docs contain.
     * @param docs The documents to index.
     * @param setupMapper The method of transforming the docs into a XContentBuilder.
     * @return The bulk index request.
     * @throws IOException throws IOException from the setupMapper function.
     */
    public <T extends Document> BulkRequest getBulkIndexRequest(
            final List<T> docs,
            final ThrowingFunction<T, XContentBuilder> setupMapper) throws IOException {
        // Documents are added in list order. An IOException from setupMapper stops the build, and
        // no request is returned.
        BulkRequest req = new BulkRequest();
        for (T doc : docs) {
            XContentBuilder builder = setupMapper.apply(doc);
            req.add(getIndexRequest(builder, doc.getId()));
        }
        return req;
    }

    /**
     * Creates a refresh request to make all recent operations visible to search.
     * @return The refresh request to refresh the index.
     */
    public RefreshRequest getRefreshRequest() {
        return new RefreshRequest(indexName);
    }

    /**
     * Processes the search results from a general search.
     *
     * @param <T> The type of information for the processing to obtain.
     * @param results The search results.
     * @param searchHitProcessor The method on which to process the search result into the HashMap.
     * @return A map where each key maps to a corresponding set of documents.
     */
    public <T> Map<String, Set<T>> processSearchResultsToDocument(
            final SearchResponse results,
            final BiConsumer<SearchHit, Map<String, Set<T>>> searchHitProcessor) {
        // Hits are added to a new HashMap by the processor, so how values under the same key are
        // merged is up to it.
        return processSearchResults(results, searchHitProcessor, new HashMap<>());
    }

    /**
     * Processes the search results from a general search.
     *
     * @param <T> The type of information for the processing to obtain.
     * @param results The search results.
     * @param searchHitProcessor The method on which to process the search result into the HashSet.
     * @return a Set of parsed search results.
     */
    public <T> Set<T> processSearchResultsToSet(
            final SearchResponse results,
            final BiConsumer<SearchHit, Set<T>> searchHitProcessor) {
        return processSearchResults(results, searchHitProcessor, new HashSet<>());
    }

    /**
     * Mutates and returns emptyBase. Zero hits return it unchanged without calling the processor.
     */
    private <T> T processSearchResults(
            final SearchResponse results,
            final BiConsumer<SearchHit, T> searchHitProcessor,
            final T emptyBase) {
        // A total of MAX_RESULTS_TO_RETURN or more fails the whole call, and the message gives one
        // less as the supported count. Any other positive total is processed hit by hit.
        if (results.getHits().getTotalHits().value() >= MAX_RESULTS_TO_RETURN) {
            String msg = String.format("The RNI Elasticsearch Plugin only supports up to %d dynamically set values."
                    + "\nTo ensure consistent scoring, please remove excess values.", MAX_RESULTS_TO_RETURN - 1);
            throw new RosetteRuntimeException(msg);
        } else if (results.getHits().getTotalHits().value() > 0) {
            SearchHits hits = results.getHits();
            for (SearchHit searchHit : hits) {
                searchHitProcessor.accept(searchHit, emptyBase);
            }
        }

        return emptyBase;
    }

    /**
     * Get the policy for making updates current to search actions. If the parameter value is
     * null, returns NONE - the default for update operations.
     * @param restOption options for making updates current.
     * @return the policy for making updates current to search actions.
     */
    public static WriteRequest.RefreshPolicy getPolicy(final String restOption) {
        // Non-null values go to parse, which accepts "true", "false" and "wait_for" and throws
        // IllegalArgumentException for other values.
        return restOption == null ? WriteRequest.RefreshPolicy.NONE : WriteRequest.RefreshPolicy.parse(restOption);
    }
}

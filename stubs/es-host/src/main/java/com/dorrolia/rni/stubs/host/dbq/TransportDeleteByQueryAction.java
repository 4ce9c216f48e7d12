// Stand-in for the reindex module's delete-by-query transport action: scrolls the query, bulk-deletes the hits.
package com.dorrolia.rni.stubs.host.dbq;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByPaginatedSearchResponse;
import org.elasticsearch.index.reindex.BulkByPaginatedSearchTask;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.PaginatedSearchFailure;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Deletes the documents a {@link DeleteByQueryRequest}'s search finds: one scroll page at a time, each
 * page deleted with one bulk request (refreshed when the request asks for it). It stops at the first
 * failure and answers the counts, the time taken and the failures.
 */
public class TransportDeleteByQueryAction extends HandledTransportAction<DeleteByQueryRequest, BulkByPaginatedSearchResponse> {
    private final NodeClient client;

    @Inject
    public TransportDeleteByQueryAction(final TransportService transportService, final ActionFilters actionFilters,
            final NodeClient client) {
        // The work blocks on its search and bulk calls, so it runs on the generic pool.
        super(DeleteByQueryAction.NAME, transportService, actionFilters, DeleteByQueryRequest::new,
                transportService.getThreadPool().generic());
        this.client = client;
    }

    @Override
    protected void doExecute(final Task task, final DeleteByQueryRequest request,
            final ActionListener<BulkByPaginatedSearchResponse> listener) {
        // Runs the whole job within this call and ignores the task, so unlike Elasticsearch the
        // deletion cannot be cancelled, rethrottled or split into slices, and it reports no
        // progress while running.
        ActionListener.completeWith(listener, () -> deleteHits(request));
    }

    private BulkByPaginatedSearchResponse deleteHits(final DeleteByQueryRequest request) {
        final long start = System.nanoTime();
        final List<BulkItemResponse.Failure> bulkFailures = new ArrayList<>();
        final List<PaginatedSearchFailure> searchFailures = new ArrayList<>();
        long total = 0;
        long deleted = 0;
        long versionConflicts = 0;
        int batches = 0;
        final SearchRequest search = request.getSearchRequest().scroll(request.getScrollTime());
        SearchResponse page = client.search(search).actionGet();
        try {
            while (true) {
                for (final ShardSearchFailure failure : page.getShardFailures()) {
                    searchFailures.add(new PaginatedSearchFailure(failure.getCause(), failure.index(), failure.shardId(), null));
                }
                if (!searchFailures.isEmpty() || page.getHits().getHits().length == 0) {
                    break;
                }
                final BulkRequest bulk = new BulkRequest().setRefreshPolicy(
                        request.isRefresh() ? WriteRequest.RefreshPolicy.IMMEDIATE : WriteRequest.RefreshPolicy.NONE);
                for (final SearchHit hit : page.getHits()) {
                    bulk.add(new DeleteRequest(hit.getIndex(), hit.getId()));
                }
                total += bulk.numberOfActions();
                batches++;
                for (final BulkItemResponse item : client.bulk(bulk).actionGet()) {
                    if (!item.isFailed()) {
                        deleted++;
                    } else {
                        bulkFailures.add(item.getFailure());
                        versionConflicts += item.getFailure().getStatus() == RestStatus.CONFLICT ? 1 : 0;
                    }
                }
                // Stops at any failed delete, version conflicts included, whatever the request's
                // conflict setting; Elasticsearch told to proceed on conflicts counts them and
                // continues.
                if (!bulkFailures.isEmpty()) {
                    break;
                }
                final String scrollId = page.getScrollId();
                page.decRef();
                // Released: if the next page fails, the scroll is left to expire.
                page = null;
                page = client.searchScroll(new SearchScrollRequest(scrollId).scroll(search.scroll())).actionGet();
            }
        } finally {
            if (page != null) {
                final ClearScrollRequest clear = new ClearScrollRequest();
                clear.addScrollId(page.getScrollId());
                page.decRef();
                client.clearScroll(clear).actionGet();
            }
        }
        // Requests per second is only echoed here and never throttles the loop; retries, noops and
        // throttled time stay zero, whereas Elasticsearch applies and reports them.
        final BulkByPaginatedSearchTask.Status status = new BulkByPaginatedSearchTask.Status(null, total, 0, 0, deleted,
                batches, versionConflicts, 0, 0, 0, TimeValue.ZERO, request.getRequestsPerSecond(), null, TimeValue.ZERO);
        return new BulkByPaginatedSearchResponse(TimeValue.timeValueNanos(System.nanoTime() - start), status,
                bulkFailures, searchFailures, false);
    }
}

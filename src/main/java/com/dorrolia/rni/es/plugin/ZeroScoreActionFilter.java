package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.rescorer.RNIRescorerBuilder;

import java.util.Arrays;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.tasks.Task;

/**
 * Removes the hits that scored 0 from the response of a search rescored by rni_query.
 */
public class ZeroScoreActionFilter implements ActionFilter {

    @Override
    public int order() {
        return 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action,
            Request request, ActionListener<Response> listener, ActionFilterChain<Request, Response> chain) {
        if (request instanceof SearchRequest search && search.source() != null && search.source().rescores() != null
                && search.source().rescores().stream().anyMatch(RNIRescorerBuilder.class::isInstance)) {
            chain.proceed(task, action, request, listener.delegateFailureAndWrap((delegate, response) ->
                    ActionListener.respondAndRelease(delegate, (Response) withoutZeroScores((SearchResponse) response))));
        } else {
            chain.proceed(task, action, request, listener);
        }
    }

    /**
     * A copy of the response without its zero-score hits. The copy holds its own references to the
     * hits it keeps (and, through the constructor, to the top hits of its aggregations and the hits
     * of its suggestions), so the caller may release the original as usual.
     */
    private static SearchResponse withoutZeroScores(SearchResponse response) {
        SearchHits hits = response.getHits();
        SearchHit[] kept = Arrays.stream(hits.getHits()).filter(hit -> hit.getScore() != 0).toArray(SearchHit[]::new);
        for (SearchHit hit : kept) {
            hit.incRef();
        }
        SearchHits keptHits = new SearchHits(kept, hits.getTotalHits(), hits.getMaxScore(), hits.getSortFields(),
                hits.getCollapseField(), hits.getCollapseValues());
        try {
            return new SearchResponse(keptHits, response.getAggregations(), response.getSuggest(), response.isTimedOut(),
                    response.isTerminatedEarly(), response.getSearchProfileResults(), response.getNumReducePhases(),
                    response.getScrollId(), response.getTotalShards(), response.getSuccessfulShards(),
                    response.getSkippedShards(), response.getTookInMillis(), response.getShardFailures(),
                    response.getClusters(), response.pointInTimeId(), null, null);
        } finally {
            keptHits.decRef();
        }
    }
}

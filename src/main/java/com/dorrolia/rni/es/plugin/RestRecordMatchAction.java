package com.dorrolia.rni.es.plugin;

import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

/**
 * A REST handler that scores two records field by field.
 */
public class RestRecordMatchAction extends BaseRestHandler {
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.POST, "/rni_plugin/_record_match"));

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_record_match_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient nodeClient) {
        throw new UnsupportedOperationException("record match is not available yet");
    }
}

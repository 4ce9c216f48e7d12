/*
 * Serves GET /rni_plugin/_get_version, delegating the entire response to
 * GetVersionResponseUtils.getRestResponse; the request itself is not read.
 */
package com.dorrolia.rni.es.plugin;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

/**
 * Rest Handler for getVersion request.
 *
 */
public class RestGetVersionAction extends BaseRestHandler {
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(RestRequest.Method.GET, "/rni_plugin/_get_version"));
    }

    /**
     * Takes no arguments, so RNIPlugin can construct this handler directly with new.
     */
    @Inject
    public RestGetVersionAction() {
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_get_version_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The response is built only when the consumer runs on the channel, not while the request
        // is being prepared.
        return channel -> { 
           channel.sendResponse(GetVersionResponseUtils.getRestResponse());
        };  
    }
}

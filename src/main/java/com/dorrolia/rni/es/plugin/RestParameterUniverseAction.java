package com.dorrolia.rni.es.plugin;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

import com.dorrolia.rni.es.dynamic.DynamicConfigurationEndpointHandler;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Handles REST requests for parameter universes stored in the parameters index.
 */
public class RestParameterUniverseAction extends DynamicConfigurationEndpointHandler {
    private static final String NAME = "rni_parameter_universe_action";
    private static final String INDEX_NAME = "basis_parameters";
    private static final ElasticsearchDynamicConfigurationEndpointUtils ES_UTILS =
            new ElasticsearchDynamicConfigurationEndpointUtils(INDEX_NAME);
    private static final String BASE_URL = "/rni_plugin/_parameter_universe";
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(POST, BASE_URL + "/_create"));
        ROUTES.add(new Route(POST, BASE_URL + "/_refresh"));
        ROUTES.add(new Route(POST, BASE_URL));
        ROUTES.add(new Route(GET, BASE_URL));
        ROUTES.add(new Route(DELETE, BASE_URL));
    }

    @Inject
    public RestParameterUniverseAction(final Client client) {
        super(INDEX_NAME, ES_UTILS, getMapping());
    }

    private static XContentBuilder getMapping() {
        try {
            return XContentFactory.jsonBuilder().startObject().startObject("properties")
                    .startObject("profile").field("type", "keyword").endObject()
                    .startObject("param_name").field("type", "keyword").endObject()
                    .startObject("param_value").field("type", "keyword").endObject()
                    .endObject().endObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot build the parameter mapping", e);
        }
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RestChannelConsumer handleGetRequest(RestRequest request, NodeClient client) {
        throw new UnsupportedOperationException("parameter universes are not available yet");
    }

    @Override
    public RestChannelConsumer handlePostRequest(RestRequest request, NodeClient client) {
        throw new UnsupportedOperationException("parameter universes are not available yet");
    }

    @Override
    public RestChannelConsumer handleDeleteRequest(RestRequest request, NodeClient client) {
        throw new UnsupportedOperationException("parameter universes are not available yet");
    }

    @Override
    public void onIndexSuccess() {
    }

    @Override
    public void onDeleteSuccess() {
    }

    @Override
    public void onIndexModule() {
    }

    @Override
    public void onBulkIndex() {
    }
}

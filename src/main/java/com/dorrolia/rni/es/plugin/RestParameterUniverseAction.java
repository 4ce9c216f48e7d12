/*
 * Serves REST requests on the parameter-universe documents of the basis_parameters index. POST
 * indexes a body of parameters after the library has accepted them. GET and DELETE act on the
 * whole index or on a universe, a profile or a single parameter, chosen by how many path
 * placeholders are present. ES_UTILS and HOOK are static, so every instance shares them. Each of
 * the four on... callbacks marks HOOK out of date. The constructor hands HOOK to ParameterProfile
 * only when the dynamic configuration endpoints are enabled.
 */
package com.dorrolia.rni.es.plugin;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.es.dynamic.DynamicConfigurationEndpointHandler;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;
import com.dorrolia.rni.es.dynamic.parameters.ParameterDoc;
import com.dorrolia.rni.es.dynamic.parameters.ParameterDocUtils;
import com.dorrolia.rni.es.dynamic.parameters.ParameterHook;
import com.dorrolia.rni.es.dynamic.parameters.ParameterPostRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestChunkedToXContentListener;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Handles REST requests for parameter universes stored in the parameters index and marks the
 * {@link ParameterHook} out of date when they change.
 */
public class RestParameterUniverseAction extends DynamicConfigurationEndpointHandler {
    /**
     * Name returned by getName.
     */
    private static final String NAME = "rni_parameter_universe_action";
    /**
     * The one index that both ES_UTILS and HOOK are built on.
     */
    private static final String INDEX_NAME = "basis_parameters";
    /**
     * Shared by all instances; it builds the search, bulk index and delete-by-query requests for
     * the index.
     */
    private static final ElasticsearchDynamicConfigurationEndpointUtils ES_UTILS =
            new ElasticsearchDynamicConfigurationEndpointUtils(INDEX_NAME);
    /**
     * The hook is static, so every instance of this action shares it.
     */
    private static final ParameterHook HOOK = new ParameterHook(INDEX_NAME);
    /**
     * Prefix of every route; the placeholders after it are read back in buildQuery.
     */
    private static final String BASE_URL = "/rni_plugin/_parameter_universe";
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        // GET and DELETE address the whole index, a universe, a profile of a universe or one
        // parameter of that profile.
        ROUTES.add(new Route(POST, BASE_URL + "/_create"));
        ROUTES.add(new Route(POST, BASE_URL + "/_refresh"));
        ROUTES.add(new Route(POST, BASE_URL));
        // Each of the four depths gets both GET and DELETE; for example, DELETE
        // /rni_plugin/_parameter_universe/u1/p1 removes profile p1 of universe u1.
        for (String path : new String[] {BASE_URL, BASE_URL + "/{universe}", BASE_URL + "/{universe}/{profile}",
            BASE_URL + "/{universe}/{profile}/{param}"}) {
            ROUTES.add(new Route(GET, path));
            ROUTES.add(new Route(DELETE, path));
        }
    }

    @Inject
    public RestParameterUniverseAction(final Client client) {
        // The superclass receives the index name, the shared utilities and the mapping built
        // below.
        super(INDEX_NAME, ES_UTILS, getMapping());
        // As for the data file hooks, the library is handed the hook only when the endpoints are on.
        if (PARAM.isEnableDynamicConfigurationEndpoints()) {
            // The client is set before the hook is handed to ParameterProfile, so the hook already
            // has its client when the library receives it.
            HOOK.setClient(client);
            ParameterProfile.setParameterHook(HOOK);
        }
    }

    private static XContentBuilder getMapping() {
        try {
            // All three fields are keywords, so the term queries built by ParameterDocUtils match
            // their values exactly.
            return XContentFactory.jsonBuilder().startObject().startObject("properties")
                    .startObject("profile").field("type", "keyword").endObject()
                    .startObject("param_name").field("type", "keyword").endObject()
                    .startObject("param_value").field("type", "keyword").endObject()
                    .endObject().endObject();
        } catch (IOException e) {
            // getMapping declares no checked exception, so an IOException from the builder is
            // wrapped in an unchecked one.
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
        QueryBuilder query = buildQuery(request);
        // The search response is written back to the channel as Elasticsearch returns it, with no
        // reshaping of the hits.
        return channel -> client.search(ES_UTILS.getSearchRequest(query),
                new RestRefCountedChunkedToXContentListener<>(channel));
    }

    /**
     * Indexes the parameters of the body once every name is known to the library.
     */
    @Override
    public RestChannelConsumer handlePostRequest(RestRequest request, NodeClient client)
            throws IOException, ParameterException {
        // The refresh parameter is read first, so that a rejected body is not answered as an
        // unrecognised parameter.
        WriteRequest.RefreshPolicy refresh =
                ElasticsearchDynamicConfigurationEndpointUtils.getPolicy(request.param("refresh"));
        // The body is turned into one ParameterDoc per parameter before anything is checked or
        // indexed.
        List<ParameterDoc> docs = ParameterPostRequest.fromRequestBody(request).toParameterDocs();
        // The docs go through ParameterUtils.mapToSettings before the bulk request is built, so a
        // ParameterException it throws stops the request before the index is written.
        ParameterUtils.mapToSettings(ParameterDocUtils.indexListToMap(docs));
        // One index action per doc is built by buildParameterIndex, and the refresh policy read
        // from the request applies to the whole bulk request.
        BulkRequest req = ES_UTILS.getBulkIndexRequest(docs, ParameterDocUtils::buildParameterIndex)
                .setRefreshPolicy(refresh);
        return channel -> client.bulk(req, new RestChunkedToXContentListener<>(channel));
    }

    @Override
    public RestChannelConsumer handleDeleteRequest(RestRequest request, NodeClient client) {
        // Unlike POST, the refresh flag is read as a boolean here, and it defaults to false.
        DeleteByQueryRequest req = ES_UTILS.getDeletionRequest(buildQuery(request))
                .setRefresh(request.paramAsBoolean("refresh", false));
        return channel -> client.execute(DeleteByQueryAction.INSTANCE, req,
            new BulkIndexByScrollResponseContentListener(channel, Map.of()));
    }

    /**
     * The query for the path: all documents, a universe, a profile, or one parameter.
     */
    private static QueryBuilder buildQuery(RestRequest request) {
        // Placeholders are tested from the outermost in; the routes only supply a profile together
        // with a universe, and a param only together with both.
        String universe = request.param("universe");
        String profile = request.param("profile");
        String param = request.param("param");
        if (universe == null) {
            return QueryBuilders.matchAllQuery();
        } else if (profile == null) {
            return ParameterDocUtils.buildQueryToSearchUniverse(universe);
        } else if (param == null) {
            return ParameterDocUtils.buildQueryToSearchUniverseAndProfile(universe, profile);
        }
        // A single parameter is looked up under the combined key "universe/profile"; for universe
        // u1, profile p1 and param x, x is searched in "u1/p1".
        return ParameterDocUtils.buildQueryToSearchParameter(universe + "/" + profile, param);
    }

    @Override
    public void onIndexSuccess() {
        // The hook only records that the index changed; nothing is reloaded here.
        HOOK.setOutOfDate(true);
    }

    @Override
    public void onDeleteSuccess() {
        HOOK.setOutOfDate(true);
    }

    /**
     * Marked out of date on an index module event as well, the same as after a write.
     */
    @Override
    public void onIndexModule() {
        HOOK.setOutOfDate(true);
    }

    /**
     * Bulk indexing marks the hook out of date like the single-write callbacks.
     */
    @Override
    public void onBulkIndex() {
        HOOK.setOutOfDate(true);
    }
}

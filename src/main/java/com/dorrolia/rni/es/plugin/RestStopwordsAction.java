/*
 * Serves the stopwords REST endpoints under /rni_plugin/_stopwords: POST bodies become bulk index
 * requests, GET lookups become searches and DELETE paths become delete-by-query requests, all
 * against the basis_stopwords index. Each handler parses input and builds its request up front,
 * then returns a consumer that sends it once given a response channel. The endpoint utilities and
 * the data-file hook are static, so all instances share one hook; the constructor gives it the
 * client and registers it with StopPatterns when dynamic endpoints are enabled. The index, delete
 * and module callbacks then flag that hook out of date, and index creation seeds the index with
 * the static stopwords.
 */
package com.dorrolia.rni.es.plugin;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

import com.dorrolia.rni.es.InvalidRequestException;
import com.dorrolia.rni.es.dynamic.DynamicConfigurationEndpointHandler;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;
import com.dorrolia.rni.es.dynamic.stopwords.StopwordDoc;
import com.dorrolia.rni.es.dynamic.stopwords.StopwordDocUtils;
import com.dorrolia.rni.es.dynamic.stopwords.StopwordsDataFileHook;
import com.dorrolia.rni.index.internal.StopPatterns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestChunkedToXContentListener;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;

/**
 * Handles REST requests for dynamically configured stopwords and marks the {@link StopwordsDataFileHook}
 * out of date when they change.
 */
public class RestStopwordsAction extends DynamicConfigurationEndpointHandler {
    private static final String NAME = "rni_stopwords_action";
    private static final String INDEX_NAME = "basis_stopwords";
    /**
     * Built from INDEX_NAME, so these utilities, the hook below and the superclass all point at
     * the same basis_stopwords index.
     */
    private static final ElasticsearchDynamicConfigurationEndpointUtils ES_UTILS =
            new ElasticsearchDynamicConfigurationEndpointUtils(INDEX_NAME);
    /**
     * One hook per class, not per instance: it is created during static initialization, before any
     * constructor has supplied a client.
     */
    private static final StopwordsDataFileHook HOOK = new StopwordsDataFileHook(ES_UTILS);
    private static final String BASE_URL = "/rni_plugin/_stopwords";
    private static final String PROFILE_NAME = "profileName";
    private static final String PARAMS = "params";
    /**
     * String.format("/{%s}", "params") gives "/{params}", so the DELETE route below reads
     * /rni_plugin/_stopwords/{profileName}/{params} and both segments come back through
     * request.param.
     */
    private static final String PARAMS_PARAM = String.format("/{%s}", PARAMS);
    private static final String PROFILE_NAME_PARAM = String.format("/{%s}", PROFILE_NAME);
    /**
     * A mutable list filled once in the static block and returned as is by routes().
     */
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(POST, BASE_URL + "/_create"));
        ROUTES.add(new Route(POST, BASE_URL + "/_refresh"));
        ROUTES.add(new Route(POST, BASE_URL));
        // Unlike the overrides endpoint, there is no GET on the bare base path, so reading
        // stopwords needs a profile segment.
        ROUTES.add(new Route(GET, BASE_URL + PROFILE_NAME_PARAM));
        ROUTES.add(new Route(DELETE, BASE_URL + PROFILE_NAME_PARAM + PARAMS_PARAM));
    }

    @Inject
    public RestStopwordsAction(final Client client) {
        super(INDEX_NAME, ES_UTILS, StopwordDocUtils.getMapping());
        // Without the flag the hook gets no client and is not registered with StopPatterns, though
        // the routes are still declared.
        if (PARAM.enableDynamicConfigurationEndpoints) {
            HOOK.setClient(client);
            // Runs on every construction, so a later instance registers the same static hook
            // again.
            StopPatterns.setDataFileHook(null, HOOK);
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
    public RestChannelConsumer handleGetRequest(RestRequest request, NodeClient client) throws IOException {
        String profileName = request.param(PROFILE_NAME);
        return getStopwords(client, profileName);
    }

    @Override
    public RestChannelConsumer handlePostRequest(RestRequest request, NodeClient client) throws IOException {
        // The refresh query parameter becomes a WriteRequest refresh policy here, whereas DELETE
        // reads the same parameter as a boolean defaulting to false.
        WriteRequest.RefreshPolicy refresh =
                ElasticsearchDynamicConfigurationEndpointUtils.getPolicy(request.param("refresh"));
        return indexStopwords(client, request, refresh);
    }

    @Override
    public RestChannelConsumer handleDeleteRequest(RestRequest request, NodeClient client) throws IOException {
        String profileName = request.param(PROFILE_NAME);
        // The last path segment is forwarded as the stopword, e.g. DELETE
        // /rni_plugin/_stopwords/p1/the gives profile p1 and stopword "the".
        String params = request.param(PARAMS);
        boolean refresh = request.paramAsBoolean("refresh", false);
        return deleteStopwords(client, profileName, params, refresh);
    }

    /**
     * Index success, delete success and index-module events all just raise the shared hook's
     * out-of-date flag; bulk indexing instead asks the hook to prepare.
     */
    @Override
    public void onIndexSuccess() {
        HOOK.setOutOfDate(true);
    }

    @Override
    public void onDeleteSuccess() {
        HOOK.setOutOfDate(true);
    }

    @Override
    public void onIndexModule() {
        HOOK.setOutOfDate(true);
    }

    @Override
    public void onBulkIndex() {
        HOOK.prepareBulkIndex();
    }

    private RestChannelConsumer indexStopwords(final NodeClient client,
                                               final RestRequest request,
                                               final WriteRequest.RefreshPolicy refresh) throws IOException {
        // Checked before parsing so an empty POST fails with this error instead of reaching the
        // content parser.
        if (!request.hasContent()) {
            throw new InvalidRequestException("Missing request body");
        }

        // Parsing happens eagerly, so a malformed body fails here, before any channel is handed
        // out, rather than inside the bulk call.
        List<StopwordDoc> docs = StopwordDocUtils.parsePostRequest(request.contentParser());
        final BulkRequest req = ES_UTILS.getBulkIndexRequest(
                docs,
                StopwordDocUtils::buildJsonStopwordDoc)
                .setRefreshPolicy(refresh);
        // The bulk runs only when the returned consumer is invoked with a channel, and the
        // listener writes the bulk response to it.
        return channel -> client.bulk(req, new RestChunkedToXContentListener<>(channel));
    }

    private RestChannelConsumer getStopwords(final NodeClient client,
                                             final String profileName) throws IOException {
        // The stopword argument is null here, while deleteStopwords passes the path value; both
        // then reuse buildStopwordQuery to form the query.
        StopwordDoc doc = StopwordDocUtils.createStopwordDoc(profileName, null);
        SearchRequest req = ES_UTILS.getSearchRequest(StopwordDocUtils.buildStopwordQuery(doc));
        return channel -> client.search(req, new RestRefCountedChunkedToXContentListener<>(channel));
    }

    private RestChannelConsumer deleteStopwords(final NodeClient client,
                                                final String profileName,
                                                final String stopword,
                                                final boolean refresh) throws IOException {
        StopwordDoc doc = StopwordDocUtils.createStopwordDoc(profileName, stopword);
        DeleteByQueryRequest req = ES_UTILS.getDeletionRequest(StopwordDocUtils.buildStopwordQuery(doc))
                .setRefresh(refresh);
        // Deletion goes through the delete-by-query action; the content listener gets an empty map
        // as its second argument.
        return channel -> client.execute(DeleteByQueryAction.INSTANCE, req, new BulkIndexByScrollResponseContentListener(channel, Map.of()));
    }

    @Override
    public ActionListener<CreateIndexResponse> getCreateIndexListener(final WriteRequest.RefreshPolicy policy,
                                                                      final NodeClient client,
                                                                      final RestChannel channel) {
        // Wrapped in a Callable so the static stopword list is read and turned into a bulk request
        // only when the create-index listener calls it, carrying the caller's refresh policy.
        Callable<BulkRequest> bulkRequest = () -> ES_UTILS.getBulkIndexRequest(
                StopwordDocUtils.getAllStaticStopwords(),
                StopwordDocUtils::buildJsonStopwordDoc).setRefreshPolicy(policy);
        return new BasisCreateIndexListener(client, channel, bulkRequest);
    }
}

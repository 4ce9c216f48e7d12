/*
 * Serves the token-override REST endpoints under /rni_plugin/_overrides against the
 * basis_overrides index: POST indexes override documents in bulk, GET searches them and DELETE
 * removes them by query. A POST takes either a JSON body or, when there is none, a single override
 * built from query parameters. Handlers parse input eagerly and return a consumer that sends the
 * request once given a response channel. The static data-file hook is shared by all instances,
 * given the client and registered with TokenScoreOverride when dynamic endpoints are enabled, then
 * flagged out of date by the index, delete and module callbacks; index creation seeds the static
 * overrides.
 */
package com.dorrolia.rni.es.plugin;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

import com.dorrolia.rni.es.dynamic.DynamicConfigurationEndpointHandler;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;
import com.dorrolia.rni.es.dynamic.overrides.TokenOverrideDataFileHook;
import com.dorrolia.rni.es.dynamic.overrides.TokenOverrideDoc;
import com.dorrolia.rni.es.dynamic.overrides.TokenOverrideDocUtils;
import com.dorrolia.rni.index.internal.TokenScoreOverride;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BulkRequest;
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
 * Handles REST requests for dynamically configured token overrides and marks the
 * {@link TokenOverrideDataFileHook} out of date when they change.
 */
public class RestTokenOverrideAction extends DynamicConfigurationEndpointHandler {
    private static final String INDEX_NAME = "basis_overrides";
    private static final String NAME = "rni_token_overrides_action";
    /**
     * Built from INDEX_NAME, so these utilities, the hook below and the superclass all point at
     * the same basis_overrides index.
     */
    private static final ElasticsearchDynamicConfigurationEndpointUtils ES_UTILS =
            new ElasticsearchDynamicConfigurationEndpointUtils(INDEX_NAME);
    /**
     * Static like ES_UTILS and created before any client exists, so every instance and the
     * TokenScoreOverride registration share this one hook.
     */
    private static final TokenOverrideDataFileHook HOOK = new TokenOverrideDataFileHook(ES_UTILS);
    private static final String BASE_URL = "/rni_plugin/_overrides";
    private static final String PROFILE_NAME = "profileName";
    private static final String PARAMS = "params";
    /**
     * String.format("/{%s}", "params") gives "/{params}", so the DELETE route reads
     * /rni_plugin/_overrides/{profileName}/{params}.
     */
    private static final String PARAMS_PARAM = String.format("/{%s}", PARAMS);
    private static final String PROFILE_NAME_PARAM = String.format("/{%s}", PROFILE_NAME);
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(POST, BASE_URL + "/_create"));
        ROUTES.add(new Route(POST, BASE_URL + "/_refresh"));
        ROUTES.add(new Route(POST, BASE_URL));
        // The bare GET has no profile segment, so request.param(PROFILE_NAME) returns null and,
        // without token parameters, getOverrides takes its profile-only branch with a null
        // profile.
        ROUTES.add(new Route(GET, BASE_URL));
        ROUTES.add(new Route(GET, BASE_URL + PROFILE_NAME_PARAM));
        ROUTES.add(new Route(DELETE, BASE_URL + PROFILE_NAME_PARAM + PARAMS_PARAM));
    }

    @Inject
    public RestTokenOverrideAction(final Client client) {
        super(INDEX_NAME, ES_UTILS, TokenOverrideDocUtils.getMapping());
        // Without the flag the hook gets no client and is not registered with TokenScoreOverride,
        // though the routes are still declared.
        if (PARAM.enableDynamicConfigurationEndpoints) {
            HOOK.setClient(client);
            // Runs on every construction, so a later instance registers the same static hook
            // again.
            TokenScoreOverride.setDataFileHook(null, HOOK);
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
        final String profileName = request.param(PROFILE_NAME);
        // token1 and token2 are query parameters, not path segments; either may be absent and is
        // then null.
        final String token1 = request.param("token1");
        final String token2 = request.param("token2");
        return getOverrides(client, profileName, token1, token2);
    }

    @Override
    public RestChannelConsumer handlePostRequest(RestRequest request, NodeClient client) throws IOException {
        final String profileName = request.param(PROFILE_NAME);
        final String token1 = request.param("token1");
        final String token2 = request.param("token2");
        // Absent query parameters fall back to these values: the unset score, force false, and
        // null for the names, tokens and type.
        final double score = request.paramAsDouble("score", TokenOverrideDoc.DEFAULT_SCORE);
        final String type = request.param("type");
        final boolean force = request.paramAsBoolean("force", false);
        final WriteRequest.RefreshPolicy refresh =
                ElasticsearchDynamicConfigurationEndpointUtils.getPolicy(request.param("refresh"));

        // A body takes precedence and the query values read above go unused; otherwise exactly one
        // document is built from them, e.g. POST
        // /rni_plugin/_overrides?profileName=p&token1=a&token2=b gives one doc with score
        // DEFAULT_SCORE, force false and a null type.
        List<TokenOverrideDoc> docs = request.hasContent()
                ? TokenOverrideDocUtils.parsePostRequest(request.contentParser())
                : Collections.singletonList(
                    TokenOverrideDocUtils.parsePostRequest(profileName, token1, token2, score, type, force));
        // Unlike the stopwords endpoint, a POST without a body is not rejected; it becomes the
        // single parameter-built document.
        return indexOverrides(client, docs, refresh);
    }

    @Override
    public RestChannelConsumer handleDeleteRequest(RestRequest request, NodeClient client) throws IOException {
        String profileName = request.param(PROFILE_NAME);
        // The last path segment is handed on as the override to remove.
        String params = request.param(PARAMS);
        // Read as a boolean defaulting to false, whereas POST turns the same parameter into a
        // refresh policy.
        boolean refresh = request.paramAsBoolean("refresh", false);
        return deleteOverrides(client, profileName, params, refresh);
    }

    @Override
    public void onIndexSuccess() {
        // Index success, delete success and index-module events all just raise the shared hook's
        // out-of-date flag; bulk indexing instead asks the hook to prepare.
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

    private RestChannelConsumer indexOverrides(final NodeClient client,
                                               final List<TokenOverrideDoc> docs,
                                               final WriteRequest.RefreshPolicy refresh) throws IOException {
        // Body-parsed and parameter-built documents both reach the index through this same bulk
        // request.
        final BulkRequest req = ES_UTILS.getBulkIndexRequest(
                docs,
                TokenOverrideDocUtils::buildJsonTokenOverrideDoc)
            .setRefreshPolicy(refresh);
        // The bulk runs only when the returned consumer is invoked with a channel, and the
        // listener writes the bulk response to it.
        return channel -> client.bulk(req, new RestChunkedToXContentListener<>(channel));
    }

    private RestChannelConsumer getOverrides(NodeClient client,
                                             String profileName,
                                             String token1,
                                             String token2) throws IOException {
        // The profile-only parse is used just when both tokens are absent; if only one token is
        // given the else branch runs with the other still null.
        if (token1 == null && token2 == null) {
            TokenOverrideDoc doc = TokenOverrideDocUtils.parseGetRequest(profileName);
            // The search request is built inside the lambda, when the channel arrives, while the
            // doc is parsed beforehand so parse errors surface from the handler.
            return channel -> client.search(
                ES_UTILS.getSearchRequest(TokenOverrideDocUtils.buildTokenOverrideQuery(doc)),
                new RestRefCountedChunkedToXContentListener<>(channel));
        } else {
            TokenOverrideDoc doc = TokenOverrideDocUtils.parseGetRequest(profileName, token1, token2);
            return channel -> client.search(
                ES_UTILS.getSearchRequest(TokenOverrideDocUtils.buildTokenOverrideQuery(doc)),
                new RestRefCountedChunkedToXContentListener<>(channel));
        }
    }

    private RestChannelConsumer deleteOverrides(final NodeClient client,
                                                final String profileName,
                                                final String override,
                                                final boolean refresh) throws IOException {
        // Receives the raw path segments, e.g. DELETE /rni_plugin/_overrides/p1/x passes "p1" and
        // "x".
        TokenOverrideDoc doc = TokenOverrideDocUtils.parseDeleteRequest(profileName, override);
        DeleteByQueryRequest req = ES_UTILS.getDeletionRequest(TokenOverrideDocUtils.buildTokenOverrideQuery(doc))
                .setRefresh(refresh);
        // Deletion goes through the delete-by-query action; the content listener gets an empty map
        // as its second argument.
        return channel -> client.execute(DeleteByQueryAction.INSTANCE, req,
            new BulkIndexByScrollResponseContentListener(channel, Map.of()));
    }

    @Override
    public ActionListener<CreateIndexResponse> getCreateIndexListener(final WriteRequest.RefreshPolicy policy,
                                                                      final NodeClient client,
                                                                      final RestChannel channel) {
        // Wrapped in a Callable so the static overrides are read and turned into a bulk request
        // only when the create-index listener calls it, carrying the caller's refresh policy.
        Callable<BulkRequest> bulkRequest = () -> ES_UTILS.getBulkIndexRequest(
                TokenOverrideDocUtils.getAllStaticOverrides(),
                TokenOverrideDocUtils::buildJsonTokenOverrideDoc)
                .setRefreshPolicy(policy);
        return new BasisCreateIndexListener(client, channel, bulkRequest);
    }

}

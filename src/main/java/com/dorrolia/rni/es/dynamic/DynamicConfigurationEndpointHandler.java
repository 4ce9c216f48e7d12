package com.dorrolia.rni.es.dynamic;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.es.InvalidRequestException;
import com.dorrolia.rni.es.UnprocessableRequestException;
import com.dorrolia.rni.es.plugin.RNIPlugin;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.reindex.BulkByPaginatedSearchResponse;
import org.elasticsearch.index.reindex.PaginatedSearchFailure;
import org.elasticsearch.index.shard.IndexingOperationListener;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.rest.action.RestToXContentListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * An abstract REST handler for CRUD operations on a dynamic configuration index.
 */

public abstract class DynamicConfigurationEndpointHandler extends BaseRestHandler {

    /**
     * The path for the createIndex action.
     */
    public static final String CREATE_ACTION = "/_create";

    /**
     * The path for the refreshIndex action.
     */
    public static final String REFRESH_ACTION = "/_refresh";

    /**
     * The static parameters used by RNI.
     */
    public static final RNIPlugin.Params PARAM = ParameterProfile.getStaticParameterSet(RNIPlugin.Params.class);
    private final String indexName;
    private final ElasticsearchDynamicConfigurationEndpointUtils utils;
    private final XContentBuilder mapping;

    /**
     * Constructor for an abstract class which handles CRUD on dynamic configuration settings.
     * @param indexName the name of the index.
     * @param utils utility functions for interacting with elasticsearch.
     * @param mapping index mapping
     */
    protected DynamicConfigurationEndpointHandler(
            String indexName,
            ElasticsearchDynamicConfigurationEndpointUtils utils,
            XContentBuilder mapping) {

        this.indexName = indexName;
        this.utils = utils;
        this.mapping = mapping;
    }

    public String getIndexName() {
        return indexName;
    }

    public abstract RestChannelConsumer handleGetRequest(RestRequest restRequest, NodeClient client)
        throws IOException;

    public abstract RestChannelConsumer handlePostRequest(RestRequest restRequest, NodeClient client)
        throws IOException, ParameterException;

    public abstract RestChannelConsumer handleDeleteRequest(RestRequest restRequest, NodeClient client)
        throws IOException;

    /**
     * A callback for when an index operation is successful.
     */
    public abstract void onIndexSuccess();

    /**
     * A callback for when a delete operation is successful.
     */
    public abstract void onDeleteSuccess();

    /**
     * A callback for index module events.
     */
    public abstract void onIndexModule();

    /**
     * A callback for when any bulk requests are performed.
     */
    public abstract void onBulkIndex();

    /**
     * Routes by HTTP method when the endpoints are enabled. Exceptions thrown while building the
     * consumer become replies: InvalidRequestException gives 400, ParameterException and
     * UnprocessableRequestException give 422, and anything else gives 500 with its message.
     * Exceptions raised later, when the returned consumer runs, are not caught here.
     */
    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient client) {
        try {
            if (PARAM.isEnableDynamicConfigurationEndpoints()) {
                switch (restRequest.method()) {
                    case POST:
                        // Paths are matched by substring, and the create check runs first, so a
                        // path holding both "/_create" and "/_refresh" creates the index. Any
                        // other POST goes to the subclass.
                        if (restRequest.path().contains(CREATE_ACTION)) {
                            // A missing "refresh" parameter means NONE. An unrecognised value
                            // makes parse throw, which ends in the generic 500 reply.
                            WriteRequest.RefreshPolicy refresh = ElasticsearchDynamicConfigurationEndpointUtils.getPolicy(restRequest.param("refresh"));
                            return createIndex(refresh, client);
                        } else if (restRequest.path().contains(REFRESH_ACTION)) {
                            return refreshIndex(client);
                        } else {
                            return handlePostRequest(restRequest, client);
                        }

                    case GET:
                        return handleGetRequest(restRequest, client);

                    case DELETE:
                        return handleDeleteRequest(restRequest, client);

                    // PUT, HEAD and other methods reach here and come back as a 500 reply.
                    default:
                        throw new RosetteRuntimeException("Unhandled request type");
                }

            } else {
                // Opens a parser on any body before the fixed 503 reply. A parse failure is
                // ignored because the reply does not depend on the body.
                if (restRequest.hasContent()) {
                    try {
                        restRequest.contentParser();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                // Path and query parameters are marked as read too: unread ones would turn the
                // reply into a 400 for unrecognised parameters.
                restRequest.params().keySet().forEach(restRequest::param);
                final String content = "This endpoint has been disabled, you can enable it by setting "
                        + "'enableDynamicConfigurationEndpoints' parameter to true.";
                return channel -> channel.sendResponse(new RestResponse(RestStatus.SERVICE_UNAVAILABLE, content));
            }
        } catch (InvalidRequestException e) {
            return channel -> channel.sendResponse(
                    new RestResponse(RestStatus.BAD_REQUEST, e.getMessage()));
        } catch (ParameterException | UnprocessableRequestException e) {
            return channel -> channel.sendResponse(
                    new RestResponse(RestStatus.UNPROCESSABLE_ENTITY, e.getMessage()));
        } catch (Exception e) {
            // Same body handling as the disabled branch, so a failing request still has its
            // content opened before the 500 reply.
            if (restRequest.hasContent()) {
                try {
                    restRequest.contentParser();
                } catch (IOException e1) {
                    // ignored
                }
            }
            final String content =  "Internal error: " + e.getMessage();
            return channel -> channel.sendResponse(
                    new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, content));
        }
    }

    /**
     * The index is created with the fixed settings from utils and the subclass's mapping. What
     * happens after creation is decided by getCreateIndexListener.
     */
    RestChannelConsumer createIndex(final WriteRequest.RefreshPolicy refresh, final NodeClient client) {
        return channel -> client.admin().indices().create(utils.getCreateIndexRequest(mapping), getCreateIndexListener(refresh, client, channel));
    }

    RestChannelConsumer refreshIndex(final NodeClient client) {
        return channel -> client.admin().indices().refresh(utils.getRefreshRequest(), new RestToXContentListener<>(channel));
    }

    /**
     * Returns an indexing operation listener to listen for post index/delete results.
     * @return an indexing operation listener to listen for post index/delete results.
     */
    public IndexingOperationListener getIndexingOperationListener() {
        // The callbacks fire only for operations whose result type is SUCCESS. Failed index or
        // delete operations still reach the default methods but trigger nothing here.
        return new IndexingOperationListener() {

            @Override
            public void postIndex(final ShardId shardId, final Engine.Index index, final Engine.IndexResult result) {
                if (result.getResultType() == Engine.Result.Type.SUCCESS) {
                    onIndexSuccess();
                }
                IndexingOperationListener.super.postIndex(shardId, index, result);
            }

            @Override
            public void postDelete(final ShardId shardId, final Engine.Delete delete, final Engine.DeleteResult result) {
                if (result.getResultType() == Engine.Result.Type.SUCCESS) {
                    onDeleteSuccess();
                }
                IndexingOperationListener.super.postDelete(shardId, delete, result);
            }
        };
    }

    /**
     * Used to generate the create index listener.
     * @param refresh refresh policy for the request.
     * @param client node client for the request.
     * @param channel rest channel for the request.
     * @return the create index listener.
     */
    public ActionListener<CreateIndexResponse> getCreateIndexListener(final WriteRequest.RefreshPolicy refresh, final NodeClient client, final RestChannel channel) {
        // Returns the create response as is. Here refresh and client are unused; they are
        // available to overrides, such as ones returning a BasisCreateIndexListener.
        return new RestToXContentListener<>(channel);
    }

    /**
     * An action listener for creating an index. Fills a freshly created index by running the bulk
     * request once creation has succeeded.
     */
    protected class BasisCreateIndexListener implements ActionListener<CreateIndexResponse> {

        private final RestChannel channel;
        private final Logger logger = Loggers.getLogger(BasisCreateIndexListener.class, BasisCreateIndexListener.class.getSimpleName());
        private final NodeClient client;
        private final Callable<BulkRequest> bulkIndexRequest;

        /**
         * Constructor for BasisCreateIndexListener.
         *
         * @param client         node client for the request.
         * @param channel        rest channel for the request.
         * @param bulkIndexRequest the bulk index request to perform
         */
        public BasisCreateIndexListener(final NodeClient client, final RestChannel channel, final Callable<BulkRequest> bulkIndexRequest) {
            this.client = client;
            this.channel = channel;
            this.bulkIndexRequest = bulkIndexRequest;
        }

        // Builds the response from the create index response rather than the bulk response.
        RestResponse generateResponse(CreateIndexResponse createIndexResponse, XContentBuilder builder)
                throws IOException {
            // The builder is empty, so the create response must write a whole object rather than a
            // fragment.
            assert (!createIndexResponse.isFragment());
            createIndexResponse.toXContent(builder, channel.request());
            return new RestResponse(RestStatus.OK, builder);
        }

        @Override
        public void onResponse(final CreateIndexResponse createIndexResponse) {
            try {
                // Runs before the bulk request is built or sent, so subclasses are notified even
                // if building the request then fails.
                DynamicConfigurationEndpointHandler.this.onBulkIndex();
                // The bulk request is built only now, inside the try, so an exception from the
                // Callable reaches onFailure and becomes the reply.
                client.bulk(bulkIndexRequest.call(), new RestBuilderListener<BulkResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(BulkResponse bulkResponse,
                            XContentBuilder builder) throws Exception {
                        // The reply carries the create index response with status OK. The bulk
                        // response, including any item failures, is not put into it.
                        return generateResponse(createIndexResponse,builder);
                    }
                });
            } catch (Exception e) {
                onFailure(e);
            }
        }

        @Override
        public void onFailure(final Exception e) {
            try {
                channel.sendResponse(
                        new RestResponse(channel,e));
            } catch (Exception inner) {
                // The original failure is kept as suppressed so the log shows both causes when the
                // error reply itself cannot be sent.
                inner.addSuppressed(e);
                logger.error("failed to send failure response", inner);
            }
        }
    }


    /**
     * A response from manipulating a dynamic index.
     */
    public class BulkIndexByScrollResponseContentListener extends RestBuilderListener<BulkByPaginatedSearchResponse> {

        /**
         * Construct a new bulk index by scroll response content listener.
         * @param channel the channel to respond to.
         * @param params the parameters to pass.
         */
        public BulkIndexByScrollResponseContentListener(final RestChannel channel, final Map<String, String> params) {
            super(channel);
            this.params = params;
        }

        private final Map<String, String> params;

        @Override
        public RestResponse buildResponse(final BulkByPaginatedSearchResponse response, final XContentBuilder builder) throws Exception {
            // The by-scroll response writes only fields, so this listener supplies the surrounding
            // object.
            builder.startObject();
            // Values in params take precedence over same-named request parameters when formatting.
            response.toXContent(builder, new ToXContent.DelegatingMapParams(this.params, this.channel.request()));
            builder.endObject();
            return new RestResponse(getStatus(response), builder);
        }

        /**
         * Picks the numerically largest HTTP status. Example: a timeout (408) with a bulk failure
         * of 409 gives 409; adding a search failure of 500 gives 500; no timeout and no failures
         * gives 200.
         */
        private RestStatus getStatus(final BulkByPaginatedSearchResponse response) {
            /*
             * Return the highest status. The default is OK, REQUEST_TIMEOUT if the request timed out,
             * or the highest status among the bulk and search failures.
             */
            RestStatus status = RestStatus.OK;
            if (response.isTimedOut()) {
                status = RestStatus.REQUEST_TIMEOUT;
            }
            for (final BulkItemResponse.Failure failure : response.getBulkFailures()) {
                if (failure.getStatus().getStatus() > status.getStatus()) {
                    status = failure.getStatus();
                }
            }
            for (final PaginatedSearchFailure failure : response.getSearchFailures()) {
                RestStatus failureStatus = failure.getStatus();
                if (failureStatus.getStatus() > status.getStatus()) {
                    status = failureStatus;
                }
            }
            return status;
        }
    }

}

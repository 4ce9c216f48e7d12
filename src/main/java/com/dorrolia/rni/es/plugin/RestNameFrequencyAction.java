/*
 * Serves POST requests on /rni_plugin/_name_frequency by reading a name, with optional script and
 * language, from the JSON body and answering with per-token frequency data as JSON. prepareRequest
 * parses the body and prepares the name builder eagerly, then returns a consumer that, when run
 * with the channel, completes the name, scores it with the default parameter profile and
 * serializes the result. addNameFrequencyResultToBuilder writes one object holding name, script,
 * language code and a tokenFrequencies array.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.es.NameFrequencyQuery;
import com.dorrolia.rni.es.NameFrequencyXContent;
import com.dorrolia.rni.frequency.FrequencyScoreParameterInfo;
import com.dorrolia.rni.frequency.NameFrequency;
import com.dorrolia.rni.frequency.NameFrequencyResult;
import com.dorrolia.rni.frequency.TokenFrequencyResult;
import com.dorrolia.rni.match.NameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A REST handler for name frequency queries.
 */
public class RestNameFrequencyAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestNameFrequencyAction.class, "RestNameFrequencyAction");
    /**
     * Optional boolean query parameter; reading it in prepareRequest marks it consumed, which
     * BaseRestHandler needs for any query parameter a request carries.
     */
    private static final String EXPLAIN_INFO_PARAM_NAME = "explainInfo";

    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        ROUTES.add(new Route(RestRequest.Method.POST, "/rni_plugin/_name_frequency"));
    }

    @Override
    public String getName() {
        return "rni_name_frequency_action";
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected BaseRestHandler.RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient nodeClient) throws IOException {
        /*
         * request arguments:
         * explainInfo: boolean
         */
        boolean includeExplainInfo = restRequest.paramAsBoolean(EXPLAIN_INFO_PARAM_NAME, false);
        // The scorer always uses the default profile; nothing taken from the request body changes
        // its parameters.
        NameFrequency scorer = new NameFrequency(ParameterProfile.defaultProfile());
        NameFrequencyQuery nfq = NameFrequencyXContent.parseNameFrequencyQuery(restRequest.contentParser());
        NameBuilder nameBuilder = NameBuilder.data(nfq.getName());
        // Script and language are set only when present, so null is never handed to the builder
        // and absent fields leave its defaults.
        if (nfq.getScript() != null) {
            nameBuilder.script(nfq.getScript());
        }
        if (nfq.getLanguage() != null) {
            nameBuilder.language(nfq.getLanguage());
        }

        return channel -> {
            XContentBuilder builder = channel.newBuilder();

            // Scoring happens here, when the consumer runs, not in prepareRequest; explain info is
            // asked for only when explainInfo=true was sent.
            NameFrequencyResult nameFrequencyResult = scorer.getNameFrequency(nameBuilder.buildAndComplete(), includeExplainInfo);

            // Only serialization is guarded: an IOException while writing sends a 500 built on a
            // fresh empty builder instead of the half-written one.
            try {
                addNameFrequencyResultToBuilder(builder, nameFrequencyResult);
            } catch (IOException e) {
                LOG.error("Error serializing name frequency result", e);
                channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                return;
            }
            channel.sendResponse(new RestResponse(RestStatus.OK, builder));
        };
    }

    private static void addNameFrequencyResultToBuilder(XContentBuilder builder, NameFrequencyResult result) throws IOException {
        builder.startObject();
        builder.field("name", result.getName());
        builder.field("script", result.getScript());
        // The language is written as its three-letter ISO 639-3 code.
        builder.field("language", result.getLanguage().ISO639_3());
        builder.startArray("tokenFrequencies");
        for (TokenFrequencyResult tf : result.getTokenFrequencies()) {
            builder.startObject();
            builder.field("token", tf.getToken());
            builder.field("frequency", tf.getFrequency());
            // Optional keys are skipped when null, so a token object may hold only token and
            // frequency.
            if (tf.getError() != null) {
                builder.field("error", tf.getError());
            }

            if (tf.getFrequencyScoreExplainInfo() != null) {
                // Each explanation becomes {"parameters": [{"parameter": name, "value": value},
                // ...]}.
                builder.startObject("frequencyScoreExplanation");
                builder.startArray("parameters"); 
                for (FrequencyScoreParameterInfo param : tf.getFrequencyScoreExplainInfo().getParameters()) {
                    builder.startObject();
                    builder.field("parameter", param.getParameterName());
                    builder.field("value", param.getParameterValue());
                    builder.endObject();
                }
                builder.endArray();                
                builder.endObject(); //end frequencyScoreExplanation
            }

            builder.endObject();
        }
        builder.endArray();
        builder.endObject();
    }    

}

/*
 * Scores two records field by field and returns a weighted mean of the field scores. The body is
 * fully parsed and scored while the request is being prepared, so bad input throws before any
 * response is written. Each field's type selects a PairwiseMatchType, both records' values are
 * parsed for that type, and RescoreType.score compares them. The returned consumer only writes the
 * score that was already computed.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.PairwiseMatchType;
import com.dorrolia.rni.es.PairwiseMatchXContent;
import com.dorrolia.rni.es.RescoreType;
import com.dorrolia.rni.es.Utils;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A REST handler that scores two records field by field.
 */
public class RestRecordMatchAction extends BaseRestHandler {
    /**
     * The only route is POST, since the records travel in the body.
     */
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.POST, "/rni_plugin/_record_match"));

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_record_match_action";
    }

    /**
     * Body {"fields": {"f": {"type": "rni_name", "weight": 2}}, "record1": {"f": v}, "record2": {"f": v}};
     * each field is scored as a pairwise match of its type, and the answer is {"score": s}, the mean
     * of the field scores by weight (1 when not given).
     */
    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient nodeClient) throws IOException {
        // The whole body is read into a map before any field is looked at.
        Map<String, Object> body = restRequest.contentParser().map();
        // A missing record becomes an empty map, so the first field that is listed then fails the
        // value check below instead of failing here; nodeMapValue rejects a record that is not an
        // object.
        Map<String, Object> record1 = XContentMapValues.nodeMapValue(body.getOrDefault("record1", Map.of()), "record1");
        Map<String, Object> record2 = XContentMapValues.nodeMapValue(body.getOrDefault("record2", Map.of()), "record2");
        double sum = 0;
        double weights = 0;
        // A missing "fields" object gives no iterations, so weights stays 0 and the check after
        // the loop rejects the request.
        for (Map.Entry<String, Object> field : XContentMapValues.nodeMapValue(body.getOrDefault("fields", Map.of()), "fields").entrySet()) {
            Map<String, Object> spec = XContentMapValues.nodeMapValue(field.getValue(), field.getKey());
            Object type = spec.get("type");
            Object value1 = record1.get(field.getKey());
            Object value2 = record2.get(field.getKey());
            if (type == null || value1 == null || value2 == null) {
                throw new IllegalArgumentException("Record field [" + field.getKey() + "] requires a type and a value in both records");
            }
            // The type name is upper-cased with a fixed locale, so "rni_name" becomes RNI_NAME; a
            // name with no matching constant makes valueOf throw IllegalArgumentException.
            PairwiseMatchType matchType = PairwiseMatchType.valueOf(type.toString().toUpperCase(Locale.ENGLISH));
            // A field with no weight counts once.
            double weight = XContentMapValues.nodeDoubleValue(spec.get("weight"), 1);
            try {
                // Both values are wrapped and parsed for the field's type before scoring, and the
                // score is added after being multiplied by the weight.
                sum += weight * RescoreType.score(matchType, PairwiseMatchXContent.parseData(Utils.wrapObject(value1), matchType),
                        PairwiseMatchXContent.parseData(Utils.wrapObject(value2), matchType));
            } catch (NameMatchingException e) {
                // The matching error is rethrown with the field name so the caller can see which
                // field failed.
                throw new IllegalArgumentException("Error matching record field [" + field.getKey() + "]", e);
            }
            weights += weight;
        }
        // Also reached when weights cancel to zero or less; with fields of weight 2 and 1 scoring
        // 0.9 and 0.6, sum is 2.4, weights is 3 and the score is 0.8.
        if (weights <= 0) {
            throw new IllegalArgumentException("Record match requires fields of positive total weight");
        }
        double score = sum / weights;
        // The consumer only serialises the precomputed score as {"score": s}.
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject().field("score", score).endObject();
            channel.sendResponse(new RestResponse(RestStatus.OK, builder));
        };
    }
}

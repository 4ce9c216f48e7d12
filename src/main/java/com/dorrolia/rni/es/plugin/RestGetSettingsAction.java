/*
 * Serves GET /rni_plugin/_get_settings with the current parameter settings as one JSON object. The
 * flat settings map from ParameterUtils is grouped into nested objects by profile, sorted by
 * profile name. Each value is converted into a boolean, string array, integer, double or string.
 * The settings are read when the request is prepared, and the JSON is written when the channel
 * consumer runs.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterInstanceSetting;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestGetSettingsAction extends BaseRestHandler {
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(RestRequest.Method.GET, "/rni_plugin/_get_settings"));
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_get_settings_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) {
        List<ParameterInstanceSetting> settings = ParameterProfile.getAllSettings(true, false);
        Map<String, String> settingsMap = ParameterUtils.settingsToMap(settings);

        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            // If writing fails with an IOException, the reply is a 500 with a fresh, empty builder
            // rather than the partly written one.
            if (addParameterSettingsToXContent(builder, settingsMap)) {
                channel.sendResponse(new RestResponse(RestStatus.OK, builder));
            } else {
                channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            } 
        };
    }

    private boolean addParameterSettingsToXContent(XContentBuilder builder, Map<String, String> settingsMap) {
        try {
            // Parameter settings are in a flat list, but they need to be grouped into objects by
            // profile (preceding the '.'); settings without a profile are put under the "any" profile
            Map<String, Map<String, String>> paramProfiles = new TreeMap<>(); // sort profiles
            // "any" is created up front so that keys without a profile always have a target; being
            // in a TreeMap, it is sorted among the other profile names.
            paramProfiles.put("any", new HashMap<>());
            for (Map.Entry<String, String> setting: settingsMap.entrySet()) {
                // expecting <profile>.<REST_param_name> or <REST_param_name>
                String[] keyParts = setting.getKey().split("\\.");
                // Only keys with exactly one dot are split: "p.x" goes to profile "p" as "x",
                // while "a.b.c" and "x" go under "any" with their full key. A trailing dot, as in
                // "p.", also lands under "any", because split drops trailing empty strings.
                if (keyParts.length==2) {
                    String profile = keyParts[0];
                    String paramName = keyParts[1];
                    String paramValue = setting.getValue();
                    if (!paramProfiles.containsKey(profile)) {
                        Map<String,String> params = new HashMap<>();
                        params.put(paramName, paramValue);
                        paramProfiles.put(profile, params);
                    } else {
                        paramProfiles.get(profile).put(paramName, paramValue);
                    }
                } else {
                    paramProfiles.get("any").put(setting.getKey(), setting.getValue());
                }
            }

            builder.startObject();

            for (Map.Entry<String, Map<String, String>> profile: paramProfiles.entrySet()) {
                builder.field(profile.getKey());
                builder.startObject();
                for (Map.Entry<String, String> param: profile.getValue().entrySet()) {
                    String paramName = param.getKey();
                    String paramValue = param.getValue();
                    // Checks run in order: boolean text (any case), bracketed list, digits only,
                    // anything Double.valueOf accepts, and finally a plain string.
                    if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
                        builder.field(paramName, Boolean.valueOf(paramValue));
                    }
                    else if (paramValue.startsWith("[") && paramValue.endsWith("]")) {
                        // "[eng, spa]" becomes the array ["eng","spa"] with each element trimmed,
                        // and "[]" or "[ ]" becomes an empty array.
                        paramValue = paramValue.substring(1, paramValue.length()-1).trim(); // remove brackets
                        builder.startArray(paramName);
                        if (!paramValue.isEmpty()) {
                            for (String languageCode: paramValue.split(",")) {
                                builder.value(languageCode.trim());
                            }
                        }
                        builder.endArray();
                    }
                    else if (paramValue.matches("\\d+")) {
                        builder.field(paramName, Integer.valueOf(paramValue));    
                    }
                    else if (isDouble(paramValue)) {
                        builder.field(paramName, Double.valueOf(paramValue));
                    }
                    else {
                        builder.field(paramName, paramValue);
                    }
                }
                builder.endObject();
            }
            
            builder.endObject();

            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Double.valueOf also accepts forms such as "NaN", "Infinity", "1e3" and "1.5f", so these are
     * written as doubles too.
     */
    private static boolean isDouble(String str) {
        try {
            Double.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

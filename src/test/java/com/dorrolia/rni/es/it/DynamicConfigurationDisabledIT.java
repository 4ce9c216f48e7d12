/*
 * Starts a node with no extra arguments and sends each dynamic-configuration route under
 * /rni_plugin, covering create, refresh, add, get and delete for overrides, stopwords and
 * parameter universes. Every route is expected to answer 503 with a message that names the
 * enableDynamicConfigurationEndpoints setting.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicConfigurationDisabledIT {
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    @Test
    public void everyRouteIsUnavailable() throws Exception {
        // Each entry is a method and a path separated by one space; some paths carry a query
        // string or a comma-separated pair.
        for (String route : new String[] {"POST _overrides/_create", "POST _overrides/_refresh",
            "POST _overrides?profileName=eng_eng&token1=a&token2=b&score=0.5", "GET _overrides", "GET _overrides/eng_eng",
            "DELETE _overrides/eng_eng/bill,william", "POST _stopwords/_create", "POST _stopwords/_refresh",
            "POST _stopwords", "GET _stopwords/prefixes_eng", "DELETE _stopwords/prefixes_eng/dr",
            "POST _parameter_universe/_create", "POST _parameter_universe/_refresh", "POST _parameter_universe",
            "GET _parameter_universe", "GET _parameter_universe/u1", "GET _parameter_universe/u1/default",
            "GET _parameter_universe/u1/default/tokenMatchThreshold", "DELETE _parameter_universe",
            "DELETE _parameter_universe/u1", "DELETE _parameter_universe/u1/default",
            "DELETE _parameter_universe/u1/default/tokenMatchThreshold"}) {
            // No path contains a space, so the split always gives exactly a method and a path.
            String[] methodAndPath = route.split(" ");
            // POST requests carry an empty JSON object as the body and the other methods carry
            // none, so the 503 is checked with a body present where a POST would read one.
            TestNode.Response response = node.request(methodAndPath[0], "/rni_plugin/" + methodAndPath[1],
                    methodAndPath[0].equals("POST") ? "{}" : null);
            assertEquals(route, 503, response.status());
            assertEquals(route, "This endpoint has been disabled, you can enable it by setting "
                    + "'enableDynamicConfigurationEndpoints' parameter to true.", response.body());
        }
    }
}

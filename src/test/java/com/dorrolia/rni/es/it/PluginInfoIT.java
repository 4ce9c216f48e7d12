/*
 * Starts one node with extra arguments and reads its version, licence and settings endpoints by
 * GET with no body. startNode writes an overlay parameters file that sets
 * eng_spa.tokenMatchThreshold to 0.9. It also makes a home folder under target whose name holds
 * spaces, then passes both to TestNode along with a root property naming a folder that does not
 * exist.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Version, licence and settings endpoints of a node started with a BT root property that names no
 * folder, so bt_root is found beside the jar in a home whose path holds spaces, and an overlay root
 * that sets one profile parameter.
 */
public class PluginInfoIT {
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        Path overlay = Files.createTempDirectory("overlay");
        Files.writeString(overlay.resolve("parameters.properties"), "eng_spa.tokenMatchThreshold=0.9\n");
        // createDirectories makes target first if it is absent; createTempDirectory adds a random
        // suffix after the prefix, which ends in a space.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "home with spaces ");
        // The -Epath.home argument overrides the home TestNode would choose.
        node = new TestNode("-Dbt.rni.root=/no/such/folder", "-Dbt.rni.overlay.root=" + overlay, "-Epath.home=" + home);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    @Test
    public void versionNamesPluginAndElasticsearch() throws Exception {
        JsonNode version = node.request("GET", "/rni_plugin/_get_version", null).json();
        assertEquals("1.0.0", version.get("pluginVersion").asText());
        // Both version strings must match the build exactly.
        assertEquals("9.5.3", version.get("elasticsearchVersion").asText());
    }

    @Test
    public void licenseIsNotValid() throws Exception {
        TestNode.Response response = node.request("GET", "/rni_plugin/_get_license", null);
        assertEquals(200, response.status());
        assertFalse(response.json().get("licenseValid").asBoolean());
        // The invalid licence still answers 200; it is reported in the body through licenseValid
        // and a message that mentions "license".
        assertTrue(response.json().get("message").asText().contains("license"));
    }

    @Test
    public void settingsAreGroupedByProfileAndTyped() throws Exception {
        JsonNode settings = node.request("GET", "/rni_plugin/_get_settings", null).json();
        // The value from the overlay file shows up under the eng_spa profile.
        assertEquals(0.9, settings.get("eng_spa").get("tokenMatchThreshold").asDouble(), 0);
        // The "any" profile keeps each value's JSON type: boolean, int and double.
        assertTrue(settings.get("any").get("allowNullValue").isBoolean());
        assertTrue(settings.get("any").get("frequencyScale").isInt());
        assertTrue(settings.get("any").get("tokenMatchThreshold").isDouble());
    }
}

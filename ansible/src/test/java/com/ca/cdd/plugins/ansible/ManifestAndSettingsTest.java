/*
 * Checks what the plug-in serves besides tasks: its manifest built from the profile settings, a
 * reload after settings.properties changes, its PNG icon and the error for an unknown action.
 * Parameter ids built from a profile carry the profile name as a suffix, as the expected values
 * show.
 */
package com.ca.cdd.plugins.ansible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

public class ManifestAndSettingsTest extends PluginTestBase {

    private static JsonNode manifest() throws IOException {
        return json(send(pluginUrl + "manifest.json", "GET", null, null), 200);
    }

    @Test
    public void manifestHoldsTheEndpointAndTaskServicesWithTheProfileParameters() throws IOException {
        JsonNode manifest = manifest();

        assertEquals("Ansible Tower", manifest.path("name").asText());
        assertEquals("api/connectivity-test/connect", manifest.path("endpointTemplate").path("url").asText());
        // Services are checked by position: index 0 runs a job template, index 1 a workflow
        // template.
        JsonNode runJob = manifest.path("services").get(0);
        assertEquals("api/tasks/runBuild", runJob.path("url").asText());
        assertEquals("api/tasks/run-workflow-template", manifest.path("services").get(1).path("url").asText());
        assertEquals("api/dynamic-values/availableJobTemplates", runJob.path("inputParameters").get(0).path("url").asText());

        // Index 4 holds the profile choice; its default Prod comes from default_profile=Prod, and
        // profile 1's input display name Inventory shows up as the id inventory-Prod.
        JsonNode inputProfile = runJob.path("inputParameters").get(4);
        assertEquals("inputProfile", inputProfile.path("uniqueId").asText());
        assertEquals("Prod", inputProfile.path("defaultValue").asText());
        assertEquals("inventory-Prod", inputProfile.path("possibleValues").get(0).path("parameters").get(0).path("uniqueId").asText());
        assertEquals("outputProfile", runJob.path("inputParameters").get(5).path("uniqueId").asText());
        // Profile 1's output Job Status becomes jobStatus-Prod, third in the output list.
        assertEquals("jobStatus-Prod", runJob.path("outputParameters").get(2).path("uniqueId").asText());
        JsonNode endpointParameters = manifest.path("endpointTemplate").path("parameters");
        // Profile 1's endpoint field Region ends up as region-Prod under the last endpoint
        // parameter.
        assertEquals("region-Prod", endpointParameters.get(endpointParameters.size() - 1).path("possibleValues").get(0)
                .path("parameters").get(0).path("uniqueId").asText());
    }

    @Test
    public void changedSettingsFileIsPickedUp() throws Exception {
        // Appends a second profile named Test with endpoint field Zone; the home folder is shared
        // through PluginTestBase, so later tests in the same JVM still see this profile.
        writeSettings(StandardOpenOption.APPEND, PROFILES + "2.name=Test", PROFILES + "2.endpoint_template.endpoint_input_parameters.1.display_name=Zone");

        // Polls up to 50 times at 200 ms, about 10 seconds, because the new manifest may not show
        // at once.
        for (int tries = 0; !manifest().toString().contains("zone-Test"); tries++) {
            assertTrue("the changed settings were not picked up", tries < 50);
            Thread.sleep(200);
        }
    }

    @Test
    public void iconIsAPng() throws IOException {
        HttpURLConnection connection = send(pluginUrl + "ansible_logo.png", "GET", null, null);
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            // The first 8 bytes must be the standard PNG file signature.
            byte[] signature = new byte[8];
            assertEquals(8, in.read(signature));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);
        }
    }

    @Test
    public void unknownActionIsAnsweredWithBadRequestAndPluginError() throws IOException {
        // pause is answered with status 400, errorCode UNEXPECTED and a message naming the action.
        JsonNode error = json(send(pluginUrl + "api/tasks/runBuild?action=pause", "POST", taskInputs(endpoint(), "templateName", "Deploy App"), null), 400);

        assertEquals("UNEXPECTED", error.path("errorCode").asText());
        assertEquals("Unsupported action pause", error.path("message").asText());
    }
}

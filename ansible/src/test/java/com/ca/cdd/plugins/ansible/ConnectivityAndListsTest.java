/*
 * Drives the plug-in's connectivity check and its dynamic lists over HTTP against the Tower
 * started by PluginTestBase, asserting on the JSON that CDD would get back. List entries are
 * turned into key=value strings in the order of the answer.
 */
package com.ca.cdd.plugins.ansible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConnectivityAndListsTest extends PluginTestBase {

    /**
     * Posts the endpoint under endPointProperties, the shape CDD uses for the connect check.
     */
    private static JsonNode connect(Map<String, String> endpoint) throws IOException {
        return post("api/connectivity-test/connect", Collections.singletonMap("endPointProperties", endpoint));
    }

    private static List<String> list(String path) throws IOException {
        JsonNode output = post("api/dynamic-values/" + path, Collections.singletonMap("endPointProperties", endpoint()));
        List<String> values = new ArrayList<>();
        output.path("values").forEach(value -> values.add(value.path("key").asText() + "=" + value.path("value").asText()));
        // numOfResults must agree with the entries returned, so a cap applied to one but not the
        // other fails here.
        assertEquals(values.size(), output.path("numOfResults").asInt());
        return values;
    }

    @Test
    public void connectsWithBasicAndWithBearerCredentials() throws IOException {
        assertTrue(connect(endpoint()).path("success").asBoolean());
        // Only url, method and token are given: BEARER needs no username or password.
        JsonNode bearer = connect(properties("url", towerUrl, "authenticationMethod", "BEARER", "apiToken", "tower-token"));
        assertTrue(bearer.path("success").asBoolean());
        assertEquals("Success", bearer.path("message").asText());
    }

    @Test
    public void failsWithTheReasonForWrongPasswordUnknownHostAndMissingField() throws IOException {
        JsonNode wrongPassword = connect(properties("url", towerUrl, "username", "admin", "password", "wrong"));
        assertFalse(wrongPassword.path("success").asBoolean());
        // The 401 from Tower reaches the message through AnsibleRequestException's format: status
        // in brackets, then reason phrase and body.
        assertTrue(wrongPassword.path("message").asText(), wrongPassword.path("message").asText().contains("[401]: Unauthorized {\"detail\":\"Invalid username/password.\"}"));

        // .invalid is a reserved top-level domain, so this host never resolves.
        JsonNode unknownHost = connect(properties("url", "http://no-such-host.invalid", "username", "admin", "password", "password"));
        assertEquals("Failed to connect to http://no-such-host.invalid please check the url", unknownHost.path("message").asText());

        JsonNode missingToken = connect(properties("url", towerUrl, "authenticationMethod", "BEARER"));
        assertEquals("Failed to connect: Property [apiToken] is missing.", missingToken.path("message").asText());
    }

    @Test
    public void listsJobTemplatesWhoseNameContainsTheFilter() throws IOException {
        // %20 is an encoded space, so the filter is Deploy with a trailing space; key and value
        // are both the template name.
        assertEquals(Arrays.asList("Deploy App=Deploy App", "Deploy DB=Deploy DB"), list("availableJobTemplates?filter=Deploy%20"));
    }

    @Test
    public void listsWorkflowTemplatesMatchingTheFilter() throws IOException {
        assertEquals(Collections.singletonList("Release Train=Release Train"), list("workflow-template?filter=train"));
    }

    @Test
    public void listsCredentialsUpToTheMaximumOfTheSettings() throws IOException {
        // With an empty filter, three credentials come back, matching
        // max_items_in_dynamic_result=3 in the settings PluginTestBase writes.
        assertEquals(Arrays.asList("Machine=Machine", "Git=Git", "Vault=Vault"), list("credential?filter="));
    }
}

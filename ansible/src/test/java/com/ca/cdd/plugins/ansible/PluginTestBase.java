/*
 * Shared set-up for the plug-in's HTTP tests: the first test class to run creates a temporary CDD
 * home with settings.properties, starts two AnsibleTowerStub servers from tower.json and
 * secondary-tower.json, and boots the webapp in an embedded Jetty on a free port. The URLs live in
 * static fields that every subclass reads, so all test classes in one JVM share one plug-in, one
 * home and one execution counter. Helpers build CDD-style request bodies, send JSON with
 * HttpURLConnection and parse answers, and runTask repeats a task call while it reports RUNNING.
 */
package com.ca.cdd.plugins.ansible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.cdd.plugins.stubs.tower.AnsibleTowerStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.BeforeClass;

/**
 * Starts the plug-in once, as its servlet container does (web.xml, RESTEasy's initializer), with CDD's home folder in a
 * folder of its own holding a settings.properties with one profile, beside two Ansible Tower stand-ins; calls it as CDD does.
 */
public abstract class PluginTestBase {

    protected static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Prefix of every profile key in settings.properties; the profile number and field path follow
     * it.
     */
    protected static final String PROFILES = "cdd.plugins.ansibletower.profiles.";

    protected static File home;
    protected static String pluginUrl;
    protected static String towerUrl;
    protected static String secondaryTowerUrl;
    /**
     * Counts taskInputs calls, so each execution id ends in a new number.
     */
    private static int executions;

    @BeforeClass
    public static synchronized void startPlugin() throws Exception {
        // @BeforeClass runs once per subclass, so this check on the static URL, made under the
        // class lock, starts everything only once per JVM.
        if (pluginUrl != null) {
            return;
        }
        home = Files.createTempDirectory("cdd-home").toFile();
        // At most three items in dynamic lists and one profile, Prod, as the default. It has an
        // endpoint field Region and a task runJobTemplate with input Inventory and output Job
        // Status read from $.status.
        writeSettings(StandardOpenOption.CREATE, "cdd.plugins.max_items_in_dynamic_result=3", PROFILES + "default_profile=Prod",
                PROFILES + "1.name=Prod", PROFILES + "1.endpoint_template.endpoint_input_parameters.1.display_name=Region",
                PROFILES + "1.services.1.name=runJobTemplate", PROFILES + "1.services.1.type=task",
                PROFILES + "1.services.1.task_input_parameters.1.display_name=Inventory",
                PROFILES + "1.services.1.task_output_parameters.1.display_name=Job Status",
                PROFILES + "1.services.1.task_output_parameters.1.metadata=$.status");
        // Set before the server starts, so the plug-in finds this home at start-up.
        System.setProperty("cdd.home.folder", home.getPath());
        // Port 0 lets the system pick a free port; the bound port is read back from the server's
        // address.
        towerUrl = "http://localhost:" + AnsibleTowerStub.start(0, AnsibleTowerStub.class.getResourceAsStream("/tower.json")).getAddress().getPort();
        secondaryTowerUrl = "http://localhost:"
                + AnsibleTowerStub.start(0, PluginTestBase.class.getResourceAsStream("/secondary-tower.json")).getAddress().getPort();

        Server server = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // AnnotationConfiguration is listed so that ServletContainerInitializers such as
        // RESTEasy's are run, beside web.xml and the WEB-INF and META-INF set-up.
        webapp.setConfigurations(new Configuration[] {new AnnotationConfiguration(), new WebInfConfiguration(), new WebXmlConfiguration(),
                new MetaInfConfiguration()});
        // Limits that scan to target/classes and the resteasy jars on the container class path.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?|.*/resteasy-[^/]*\\.jar$");
        // Classes come from the test class path first, the one the scan above looks at.
        webapp.setParentLoaderPriority(true);
        // A failing webapp start throws out of server.start, so set-up fails instead of tests
        // meeting a dead server.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        // The real port is known only once start has bound connector 0.
        pluginUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    protected static void writeSettings(StandardOpenOption option, String... lines) throws IOException {
        // The option replaces Files.write's default of create-or-truncate: CREATE writes a new
        // file, APPEND adds lines to the end.
        Files.write(new File(home, "settings.properties").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, option);
    }

    protected static HttpURLConnection send(String url, String method, Object body, String authorization) throws IOException {
        // The request goes out only when the response is first read, for example by
        // getResponseCode; writing a body opens the stream earlier.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            MAPPER.writeValue(connection.getOutputStream(), body);
        }
        return connection;
    }

    protected static JsonNode json(HttpURLConnection connection, int expectedStatus) throws IOException {
        assertEquals(expectedStatus, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream on 400 or more, so error bodies come from
        // getErrorStream.
        return MAPPER.readTree(expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    protected static JsonNode post(String path, Object body) throws IOException {
        return json(send(pluginUrl + path, "POST", body, null), 200);
    }

    protected static Map<String, String> endpoint() {
        return properties("url", towerUrl, "username", "admin", "password", "password");
    }

    protected static Map<String, String> properties(String... keysAndValues) {
        Map<String, String> properties = new HashMap<>();
        // Arguments come in key, value pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /**
     * What CDD sends to run a task: a new execution id, whose first 36 characters are the tenant's.
     */
    protected static Map<String, Object> taskInputs(Map<String, String> endpoint, String... taskProperties) {
        Map<String, Object> inputs = new HashMap<>();
        // For example, the first call gives 00000000-0000-0000-0000-000000000001-1.
        inputs.put("executionId", "00000000-0000-0000-0000-000000000001-" + ++executions);
        inputs.put("endPointProperties", endpoint);
        inputs.put("taskProperties", properties(taskProperties));
        return inputs;
    }

    /**
     * Calls the task as CDD does: first with action=execute, then with the returned execution context while it is running.
     */
    protected static JsonNode runTask(String path, Map<String, Object> inputs) throws IOException {
        JsonNode result = post(path + "?action=execute", inputs);
        // The caller's inputs map is changed and keeps executionContext, which tests use to tell
        // that a RUNNING answer came; at most 9 repeat calls are allowed.
        for (int calls = 1; "RUNNING".equals(result.path("executionStatus").asText()); calls++) {
            assertTrue("still running after 10 calls", calls < 10);
            assertEquals("Running", result.path("status").asText());
            inputs.put("executionContext", result.get("executionContext"));
            result = post(path + "?action=execute", inputs);
        }
        return result;
    }
}

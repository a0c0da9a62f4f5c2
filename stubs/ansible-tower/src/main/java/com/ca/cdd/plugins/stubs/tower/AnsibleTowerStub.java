// Stand-in for Ansible Tower's REST API v2, a server that commands other machines: it runs no playbook. Its users,
// templates and credentials come from a data file; its jobs are made from the launches and move one step a read.
package com.ca.cdd.plugins.stubs.tower;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnsibleTowerStub implements HttpHandler {

    private static final Logger logger = LoggerFactory.getLogger(AnsibleTowerStub.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String API = "/api/v2/";
    private static final List<String> LISTS = Arrays.asList("job_templates", "workflow_job_templates", "credentials");

    private final JsonNode data;
    private final Map<Integer, Job> jobs = new HashMap<>();
    private int lastJobId;

    private AnsibleTowerStub(JsonNode data) {
        this.data = data;
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free port.
     */
    public static HttpServer start(int port, InputStream data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, new AnsibleTowerStub(MAPPER.readTree(data)));
        server.start();
        logger.info("Ansible Tower stand-in listening on http://localhost:{}", server.getAddress().getPort());
        return server;
    }

    /**
     * Arguments: the port (8052 where none is given) and a data file (tower.json of the classpath where none is given).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8052;
        try (InputStream data = args.length > 1 ? new FileInputStream(args[1]) : AnsibleTowerStub.class.getResourceAsStream("/tower.json")) {
            start(port, data);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            JsonNode user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                body = post(path, request == null ? MAPPER.createObjectNode() : request, user);
                status = body == null ? 202 : 201;
            } else {
                body = get(path, query, user);
            }
        } catch (TowerError e) {
            status = e.status;
            body = MAPPER.createObjectNode().put("detail", e.getMessage());
        }
        logger.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
        byte[] bytes = body == null ? new byte[0]
                : body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Any user in the data file may read and launch every item in this stub, unlike Tower, which
     * limits each user by its roles.
     */
    private JsonNode authenticate(String authorization) {
        if (authorization == null) {
            throw new TowerError(401, "Authentication credentials were not provided.");
        }
        for (JsonNode user : data.path("users")) {
            String basic = user.path("username").asText() + ":" + user.path("password").asText();
            if (authorization.equals("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))
                    || authorization.equals("Bearer " + user.path("token").asText())) {
                return user;
            }
        }
        throw new TowerError(401, authorization.startsWith("Bearer ") ? "Invalid token." : "Invalid username/password.");
    }

    private Object get(String[] path, Map<String, String> query, JsonNode user) {
        if (path.length == 1 && "me".equals(path[0])) {
            ObjectNode me = MAPPER.createObjectNode().put("count", 1);
            me.putArray("results").addObject().put("id", user.path("id").asInt()).put("username", user.path("username").asText());
            return me;
        }
        if (path.length == 1 && LISTS.contains(path[0])) {
            return list(path[0], query);
        }
        if (path.length >= 2 && ("jobs".equals(path[0]) || "workflow_jobs".equals(path[0]))) {
            Job job = findJob(path);
            if (path.length == 2) {
                // Each read of a job moves it one step in this stub, while Tower's status follows
                // the real run of the playbook.
                job.advance();
                return view(job);
            }
            if (path.length == 3 && "stdout".equals(path[2]) && !job.workflow) {
                // Always plain text here, whatever format is asked for, unlike Tower, which can
                // also answer in other formats such as JSON or HTML.
                return job.stdout();
            }
            if (path.length == 3 && "workflow_nodes".equals(path[2]) && job.workflow) {
                return nodes(job);
            }
        }
        throw new TowerError(404, "Not found.");
    }

    private Object post(String[] path, JsonNode request, JsonNode user) {
        if (path.length == 3 && "launch".equals(path[2]) && ("job_templates".equals(path[0]) || "workflow_job_templates".equals(path[0]))) {
            return view(launch(path[0], findItem(path[0], path[1]), request, user));
        }
        if (path.length == 3 && "cancel".equals(path[2]) && ("jobs".equals(path[0]) || "workflow_jobs".equals(path[0]))) {
            Job job = findJob(path);
            if (job.finished != null) {
                throw new TowerError(405, "Method \"POST\" not allowed.");
            }
            job.canceled = true;
            job.finished = Instant.now().toString();
            return null;
        }
        throw new TowerError(404, "Not found.");
    }

    /**
     * A page of the items whose name contains the filter (name__contains or search), as Tower pages them.
     */
    private ObjectNode list(String kind, Map<String, String> query) {
        // search matches only the name here, while Tower's search also looks at other fields such
        // as the description.
        String filter = query.getOrDefault("name__contains", query.getOrDefault("search", "")).toLowerCase();
        // No upper limit on page_size in this stub, while Tower caps it.
        int pageSize = Integer.parseInt(query.getOrDefault("page_size", data.path("page_size").asText("25")));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode item : data.get(kind)) {
            if (item.path("name").asText().toLowerCase().contains(filter)) {
                found.add(item);
            }
        }
        // These pages carry no previous link, which Tower's pages have, and a page past the end
        // gives empty results rather than Tower's 404.
        ObjectNode answer = MAPPER.createObjectNode().put("count", found.size());
        if (page * pageSize < found.size()) {
            StringBuilder next = new StringBuilder(API + kind + "/?page=" + (page + 1));
            query.forEach((key, value) -> next.append("page".equals(key) ? "" : "&" + key + "=" + encode(value)));
            answer.put("next", next.toString());
        } else {
            answer.putNull("next");
        }
        ArrayNode results = answer.putArray("results");
        for (JsonNode item : found.subList(Math.min((page - 1) * pageSize, found.size()), Math.min(page * pageSize, found.size()))) {
            results.add(((ObjectNode) item.deepCopy()).put("url", API + kind + "/" + item.path("id").asInt() + "/"));
        }
        return answer;
    }

    private JsonNode findItem(String kind, String idOrName) {
        for (JsonNode item : data.path(kind)) {
            if (item.path("id").asText().equals(idOrName) || item.path("name").asText().equals(idOrName)) {
                return item;
            }
        }
        throw new TowerError(404, "Not found.");
    }

    private Job findJob(String[] path) {
        Job job = jobs.get(path[1].matches("\\d+") ? Integer.parseInt(path[1]) : -1);
        if (job == null || job.workflow != "workflow_jobs".equals(path[0])) {
            throw new TowerError(404, "Not found.");
        }
        return job;
    }

    /**
     * A job template launches a job, or a sliced workflow job where its job_slice_count is above 1; a workflow
     * template launches a workflow job. The launch takes the body's extra_vars, credentials and scm_branch.
     */
    private Job launch(String kind, JsonNode template, JsonNode request, JsonNode user) {
        // Extra vars, credentials and the branch are taken whatever the template's
        // prompt-on-launch settings say, while Tower ignores or rejects fields the template does
        // not prompt for.
        List<String> credentials = new ArrayList<>();
        for (JsonNode id : request.path("credentials")) {
            credentials.add(findItem("credentials", id.asText()).path("name").asText());
        }
        Job job = new Job(++lastJobId, template, user);
        job.workflow = "workflow_job_templates".equals(kind) || template.path("job_slice_count").asInt(1) > 1;
        job.sliced = "job_templates".equals(kind) && job.workflow;
        job.extraVars = request.path("extra_vars").isTextual() ? request.get("extra_vars").asText() : request.path("extra_vars").toString();
        job.credentials = String.join(",", credentials);
        job.scmBranch = request.path("scm_branch").asText();
        job.fails = template.path("fail").asBoolean();
        for (JsonNode node : template.path("nodes")) {
            job.fails |= findItem("job_templates", node.asText()).path("fail").asBoolean();
        }
        jobs.put(job.id, job);
        return job;
    }

    private ObjectNode view(Job job) {
        String url = API + (job.workflow ? "workflow_jobs/" : "jobs/") + job.id + "/";
        ObjectNode view = MAPPER.createObjectNode()
                .put("id", job.id)
                .put("type", job.workflow ? "workflow_job" : "job")
                .put("url", url)
                .put("name", job.template.path("name").asText())
                .put("status", job.status())
                .put("failed", job.status().equals("failed") || job.canceled)
                .put("started", job.started)
                .put("finished", job.finished)
                .put("is_sliced_job", job.sliced)
                .put("extra_vars", job.extraVars)
                .put("scm_branch", job.scmBranch);
        view.putObject("related").put(job.workflow ? "workflow_nodes" : "stdout", url + (job.workflow ? "workflow_nodes/" : "stdout/"));
        view.putObject("launched_by").put("id", job.user.path("id").asInt()).put("name", job.user.path("username").asText()).put("type", "user");
        return view;
    }

    /**
     * The nodes of a workflow job: its template's nodes, or the slices of a sliced job template.
     */
    private ObjectNode nodes(Job job) {
        List<String> names = new ArrayList<>();
        job.template.path("nodes").forEach(node -> names.add(node.asText()));
        for (int slice = 1; job.sliced && slice <= job.template.path("job_slice_count").asInt(); slice++) {
            names.add(String.format("%s (slice %d of %d)", job.template.path("name").asText(), slice, job.template.path("job_slice_count").asInt()));
        }
        ObjectNode answer = MAPPER.createObjectNode().put("count", names.size());
        answer.putNull("next");
        ArrayNode results = answer.putArray("results");
        for (int i = 0; i < names.size(); i++) {
            // Every node shows the workflow job's own status in this stub, while in Tower each
            // node shows the status of its own job.
            ObjectNode summary = results.addObject().put("id", job.id * 100 + i + 1).put("workflow_job", job.id).putObject("summary_fields");
            summary.putObject("unified_job_template").put("name", names.get(i));
            summary.putObject("job").put("status", job.status());
        }
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Job {
        private final int id;
        private final JsonNode template;
        private final JsonNode user;
        private boolean workflow;
        private boolean sliced;
        private boolean fails;
        private boolean canceled;
        private String extraVars;
        private String credentials;
        private String scmBranch;
        private String started;
        private String finished;

        private Job(int id, JsonNode template, JsonNode user) {
            this.id = id;
            this.template = template;
            this.user = user;
        }

        /**
         * Pending, then running, then successful or failed: one step a read.
         */
        private void advance() {
            if (started == null) {
                started = Instant.now().toString();
            } else if (finished == null) {
                finished = Instant.now().toString();
            }
        }

        private String status() {
            // Tower also has statuses such as new, waiting and error, which this stub never gives.
            return canceled ? "canceled" : started == null ? "pending" : finished == null ? "running" : fails ? "failed" : "successful";
        }

        private String stdout() {
            return String.format("Job %d of job template \"%s\"%nextra_vars: %s%ncredentials: %s%nscm_branch: %s%nstatus: %s%n",
                    id, template.path("name").asText(), extraVars, credentials, scmBranch, status());
        }
    }

    private static final class TowerError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;

        private TowerError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }
}

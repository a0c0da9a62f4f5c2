/*
 * Runs the job-template and workflow-template tasks end to end through the plug-in against the
 * Tower servers from PluginTestBase, checking status, detailed info and output parameters.
 * storedOutput ties a result to the log file the plug-in wrote under the CDD home. towerStatus
 * asks Tower itself, with Basic credentials, to confirm that a stop took effect. Job tasks report
 * their id as job_id, workflow tasks as jobId.
 */
package com.ca.cdd.plugins.ansible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

public class TaskJobsTest extends PluginTestBase {

    private static final String RUN_JOB = "api/tasks/runBuild";
    private static final String RUN_WORKFLOW = "api/tasks/run-workflow-template";

    /**
     * The log's path must lie under home/artifacts and end in
     * tenant/plugins/ansibletower/folder/job_id.txt, where the tenant is the first 36 characters
     * of the execution id and the last folder may have any name.
     */
    private static String storedOutput(JsonNode result, String jobId) throws IOException {
        File log = new File(result.path("outputParameters").path("logFileUrl").asText());
        assertEquals("job_" + jobId + ".txt", log.getName());
        assertTrue(log.getPath(), log.getPath().startsWith(home.getPath() + File.separator + "artifacts"));
        assertTrue(log.getPath(), log.getParent().endsWith("00000000-0000-0000-0000-000000000001" + File.separator + "plugins" + File.separator + "ansibletower"
                + File.separator + log.getParentFile().getName()));
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static String towerStatus(String jobUrl) throws IOException {
        // Goes to Tower directly, not through the plug-in; admin:password matches the credentials
        // in endpoint().
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8));
        return json(send(jobUrl, "GET", null, basic), 200).path("status").asText();
    }

    @Test
    public void runsAJobTemplateWithItsVariablesCredentialsAndBranch() throws IOException {
        // Credentials are given as Machine, Network with a space, while the job output must show
        // Machine,Network, and extra_vars must come back compact as {"version":"1.2"}.
        Map<String, Object> inputs = taskInputs(endpoint(), "templateName", "Deploy App", "templateParameters", "{\"extra_vars\": {\"version\": \"1.2\"}}",
                "credentials", "Machine, Network", "scmBranch", "release");
        JsonNode result = runTask(RUN_JOB, inputs);

        // runTask leaves executionContext in inputs only after a RUNNING answer, so this shows the
        // task did not finish on its first call.
        assertTrue("it reported Running first", inputs.containsKey("executionContext"));
        assertEquals("FINISHED", result.path("executionStatus").asText());
        assertEquals("Succeeded", result.path("status").asText());
        String jobId = result.path("outputParameters").path("job_id").asText();
        String stdout = storedOutput(result, jobId);
        assertTrue(stdout, stdout.contains("extra_vars: {\"version\":\"1.2\"}") && stdout.contains("credentials: Machine,Network")
                && stdout.contains("scm_branch: release") && stdout.contains("status: successful"));
        // detailedInfo names the job id and the template name in quotes.
        assertTrue(result.path("detailedInfo").asText().contains("Job " + jobId + " of job template \"Deploy App\""));
    }

    @Test
    public void failingTemplateAndUnknownCredentialEndFailed() throws IOException {
        // A template whose Tower job fails still has its log stored, showing status failed.
        JsonNode failed = runTask(RUN_JOB, taskInputs(endpoint(), "templateName", "Broken Deploy"));
        assertEquals("FAILED", failed.path("executionStatus").asText());
        assertTrue(storedOutput(failed, failed.path("outputParameters").path("job_id").asText()).contains("status: failed"));

        JsonNode unknownCredential = runTask(RUN_JOB, taskInputs(endpoint(), "templateName", "Deploy App", "credentials", "Machine,Ghost"));
        assertEquals("FAILED", unknownCredential.path("executionStatus").asText());
        // Ghost is not among Tower's credentials, so the task fails with that name in
        // detailedInfo.
        assertTrue(unknownCredential.path("detailedInfo").asText().contains("Credential [Ghost] are not found in Ansible Tower."));
    }

    @Test
    public void followsASlicedJobTemplateToItsEndAsAWorkflowJob() throws IOException {
        // A sliced job template is followed to its end as a workflow job; the stored log lists its
        // slice nodes, here the second of two.
        JsonNode result = runTask(RUN_JOB, taskInputs(endpoint(), "templateName", "Sliced Deploy"));

        assertEquals("FINISHED", result.path("executionStatus").asText());
        String nodes = storedOutput(result, result.path("outputParameters").path("job_id").asText());
        assertTrue(nodes, nodes.contains("Sliced Deploy (slice 2 of 2)"));
    }

    @Test
    public void runsAWorkflowTemplateAndFailsForAnUnknownOne() throws IOException {
        JsonNode result = runTask(RUN_WORKFLOW, taskInputs(endpoint(), "templateName", "Release Train"));
        assertEquals("Succeeded", result.path("status").asText());
        // Workflow tasks output jobId, not job_id; their log holds the workflow nodes as JSON.
        String nodes = storedOutput(result, result.path("outputParameters").path("jobId").asText());
        assertTrue(nodes, nodes.contains("\"name\":\"Deploy DB\"") && nodes.contains("\"status\":\"successful\""));

        JsonNode unknown = runTask(RUN_WORKFLOW, taskInputs(endpoint(), "templateName", "No Such Workflow"));
        assertEquals("FAILED", unknown.path("executionStatus").asText());
        assertTrue(unknown.path("detailedInfo").asText().contains("Workflow template: [No Such Workflow] doesn't exists."));
    }

    @Test
    public void stopsARunningJobAndWorkflowJobAndFailsWithoutAJobId() throws IOException {
        // The same stop check runs for a job and a workflow: one execute call starts the run, its
        // executionContext goes back with action=stop, and Tower's own status must then be
        // canceled.
        for (String[] run : new String[][] {{RUN_JOB, "Deploy App"}, {RUN_WORKFLOW, "Release Train"}}) {
            Map<String, Object> inputs = taskInputs(endpoint(), "templateName", run[1]);
            JsonNode running = post(run[0] + "?action=execute", inputs);
            inputs.put("executionContext", running.get("executionContext"));

            JsonNode stopped = post(run[0] + "?action=stop", inputs);
            assertEquals("Succeeded", stopped.path("status").asText());
            assertTrue(stopped.path("detailedInfo").asText().endsWith("stopped successfully"));
            // job_url from the execution context is the job's address on Tower.
            assertEquals("canceled", towerStatus(running.path("executionContext").path("job_url").asText()));
        }

        // Without an executionContext there is no job id to stop.
        JsonNode noJob = post(RUN_JOB + "?action=stop", taskInputs(endpoint(), "templateName", "Deploy App"));
        assertEquals("FAILED", noJob.path("executionStatus").asText());
        assertEquals("Could not find job Id in context", noJob.path("detailedInfo").asText());
    }

    @Test
    public void runsATemplateThatOnlyTheSecondaryTowerHoldsThereWithItsCredentials() throws IOException {
        Map<String, String> endpoint = endpoint();
        // With useSecondaryURLAndCredentials set to true, the secondary URL and Basic credentials
        // are used; only the secondary Tower holds this template, so success shows the switch.
        endpoint.putAll(properties("useSecondaryURLAndCredentials", "true", "secondaryUrl", secondaryTowerUrl,
                "secondaryAuthenticationMethod", "BASIC", "secondaryUsername", "second", "secondaryPassword", "second-password"));
        JsonNode result = runTask(RUN_JOB, taskInputs(endpoint, "templateName", "Secondary Only"));

        assertEquals("Succeeded", result.path("status").asText());
        // The job link in detailedInfo points at the secondary Tower.
        assertTrue(result.path("detailedInfo").asText().contains("<a href=" + secondaryTowerUrl + "/#/jobs/playbook/"));
        assertTrue(storedOutput(result, result.path("outputParameters").path("job_id").asText()).contains("of job template \"Secondary Only\""));
    }

    @Test
    public void setsTheOutputParameterOfTheOutputProfileFromTowersResponse() throws IOException {
        // The manifest is read first; its content is not checked here.
        json(send(pluginUrl + "manifest.json", "GET", null, null), 200);
        JsonNode result = runTask(RUN_JOB, taskInputs(endpoint(), "templateName", "Deploy DB", "outputProfile", "Prod"));

        // jobStatus-Prod is profile 1's Job Status output, whose metadata $.status picks the
        // status field of Tower's answer, here successful.
        assertEquals("successful", result.path("outputParameters").path("jobStatus-Prod").asText());
    }
}

/*
 * Launches an Ansible Automation Platform workflow job template, or reads the status of a workflow
 * job already launched, and turns the reply into an ExternalTaskResult. getExternalTaskResult
 * picks the path by whether the execution context holds "job_url". On the launch path it first
 * resolves the template id, from the context key "templateId" or by an API lookup, and then POSTs
 * to the launch URL. Both paths end in getTaskResultFromAnsibleJob, which maps the job to a
 * failed, finished or running result and adds HTML links. Once the job is not running, it also
 * fetches the workflow nodes output and writes the node log. Running results carry an execution
 * context that includes "jobId", alongside a polling interval.
 */
package com.ca.cdd.plugins.ansible.tasks.external;

import com.ca.cdd.plugins.ansible.exceptions.AnsibleException;
import com.ca.cdd.plugins.ansible.exceptions.AnsibleJobLogException;
import com.ca.cdd.plugins.ansible.model.RequestResponse;
import com.ca.cdd.plugins.ansible.model.parameters.RequestParameters;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleJob;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTowerResponse;
import com.ca.cdd.plugins.ansible.utils.AnsibleConstants;
import com.ca.cdd.plugins.ansible.utils.AnsibleUtils;
import com.ca.cdd.plugins.ansible.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableDetailedStatus;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for running Ansible Automation Platform Workflow Templates.
 */
final class RunWorkflowTemplateTask implements IExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(RunWorkflowTemplateTask.class);

    /**
     * Any exception in the main flow is caught and becomes a "Failed" result instead of
     * propagating. Both that result and a normal one go through AnsibleUtils.setDeploymentChange
     * before return.
     */
    @Override
    public ExternalTaskResult getExternalTaskResult(ExternalTaskInputs taskInputs) {
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

        Map<String, String> executionContext = taskInputs.getExecutionContext();
        // A null or empty context is replaced by a new HashMap and set back on the inputs, so the
        // later puts of "templateId" and "executionId" have a writable map.
        if (MapUtils.isEmpty(executionContext)) {
            executionContext = new HashMap<>();
            taskInputs.setExecutionContext(executionContext);
        }

        String executionId = taskInputs.getExecutionId();

        ExternalTaskResult taskResult;

        try {
            RequestParameters parameters = AnsibleUtils.getRequestParameters(endPointProperties, taskProperties, executionContext);

            // A template id is needed only to launch; the status path locates the job by "job_url"
            // or "jobId" instead.
            boolean isWorkflowJobRunAlready = isWorkflowJobRunAlready(parameters);
            if (!isWorkflowJobRunAlready) {
                setWorkflowTemplateId(endPointProperties, executionContext, parameters);
            }

            // Written into the parameters' context map on both paths, after any template id
            // lookup.
            parameters.getExecutionContext().put("executionId", executionId);

            taskResult = isWorkflowJobRunAlready ? getWorkflowJobStatus(taskInputs, parameters) : launchWorkflowTemplate(taskInputs, parameters);
        } catch (Exception e) {
            // Example: template "Deploy" failing with message "timeout" gives the base text, then
            // "<br/>timeout .<br/>", then an anchor to the endpoint "url" property. When the
            // message is empty, only the base text is used.
            String internalErrorMessage = String.format("An error occurrred while trying to launch workflow template [%s]: [%s]", taskProperties.get("templateName"), e.getMessage());
            String ansibleUrl = AnsibleUtils.getEndpointProperty(endPointProperties, "url");
            String errorMessage = StringUtils.isEmpty(e.getMessage()) ? internalErrorMessage : String.format("%s<br/>%s .<br/>%s", internalErrorMessage, e.getMessage(), String.format("<a href=%s target='_blank'>Open in Ansible Tower</a>", ansibleUrl));

            logger.error(internalErrorMessage, e);
            taskResult = ExternalTaskResult.createResponseForFailure("Failed", errorMessage);
        }

        return AnsibleUtils.setDeploymentChange(taskInputs, taskResult);
    }

    private void setWorkflowTemplateId(Map<String, String> endPointProperties, Map<String, String> executionContext, RequestParameters parameters) {
        // A cached "templateId" skips the API call on repeat runs. Otherwise the id is looked up
        // by template name and stored in the context. A blank id throws AnsibleException, which
        // getExternalTaskResult reports as "Failed".
        if (MapUtils.isNotEmpty(executionContext) && executionContext.containsKey("templateId")) {
            logger.debug("Getting saved workflow template id from context...");
            parameters.setTemplateId(executionContext.get("templateId"));
        } else {
            logger.info("Fetching workflow template id from Ansible API call...");

            String templateId = AnsibleUtils.fetchWorkflowTemplateId(parameters.getTemplateName(), endPointProperties);

            if (StringUtils.isBlank(templateId)) {
                String errorMsg = String.format("Workflow template: [%s] doesn't exists.", parameters.getTemplateName());
                logger.error(errorMsg);
                throw new AnsibleException(errorMsg);
            }
            parameters.setTemplateId(templateId);

            executionContext.put("templateId", templateId);
            logger.debug("Saving workflow template id: [{}] into context.", templateId);
        }
    }

    /**
     * True only when the context is non-null, non-empty and maps "job_url" to a non-null value.
     * The expression is a primitive boolean, so the boxed result is never null.
     */
    private Boolean isWorkflowJobRunAlready(RequestParameters parameters) {
        return parameters.getExecutionContext() != null && !parameters.getExecutionContext().isEmpty() &&
                parameters.getExecutionContext().get("job_url") != null;
    }

    private ExternalTaskResult getWorkflowJobStatus(ExternalTaskInputs taskInputs, RequestParameters parameters)
            throws IOException, URISyntaxException {
        logger.info("Workflow Job is already running, Getting Job status...");
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        // "job_url" is known to be non-null here, but it can be blank. In that case the URL is
        // rebuilt from the base url and the context's "jobId".
        String url = getUrlForExecuteJobFromContextUrl(parameters);

        if (StringUtils.isBlank(url)) {
            logger.debug("Workflow Job URL is empty, creating using job details...");
            url = getUrlForExecuteWorkflowJobFromContextId(parameters);
        }

        // GET of the workflow job. The reply goes through the same mapping as a fresh launch.
        AnsibleTowerResponse<AnsibleJob> job = RestClientUtils.execGetRequestWithHandler(url, AnsibleJob.class, endPointProperties);

        return getTaskResultFromAnsibleJob(job, parameters, taskInputs);
    }


    private ExternalTaskResult launchWorkflowTemplate(ExternalTaskInputs taskInputs, RequestParameters parameters)
            throws IOException, URISyntaxException {
        logger.info("Launching workflow job template...");
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

        String url = getUrlLaunchWorkflowTemplate(parameters);

        // The POST body is parameters.getEntity(); the launch reply is read as an AnsibleJob.
        AnsibleTowerResponse<AnsibleJob> ansibleTowerResponse = RestClientUtils.execPostRequestWithHandler(url, parameters.getEntity(), AnsibleJob.class, endPointProperties);

        return getTaskResultFromAnsibleJob(ansibleTowerResponse, parameters, taskInputs);
    }

    private String getUrlForExecuteJobFromContextUrl(RequestParameters parameters) {
        return UriBuilder.fromPath(parameters.getExecutionContext().get("job_url")).build().toString();
    }

    private String getUrlForExecuteWorkflowJobFromContextId(RequestParameters parameters) {
        // Joins the base url, the workflow_jobs API path and the "jobId" segment from the context;
        // for example, jobId 42 gives a path ending in workflow_jobs/42.
        return UriBuilder.fromPath(parameters.getUrl())
                .path("/api/v2/workflow_jobs/")
                .path(parameters.getExecutionContext().get("jobId")).build().toString();
    }

    protected String getUrlLaunchWorkflowTemplate(RequestParameters parameters) throws UnsupportedEncodingException {
        // Joins the base url, the workflow_job_templates API path, the resolved template id and
        // "launch/". setWorkflowTemplateId must have set the template id first.
        return UriBuilder.fromPath(parameters.getUrl())
                .path("/api/v2/workflow_job_templates/")
                .path(parameters.getTemplateId())
                .path("/launch/").build().toString();
    }

    private ExternalTaskResult getTaskResultFromAnsibleJob(AnsibleTowerResponse<AnsibleJob> ansibleTowerResponse, RequestParameters parameters, ExternalTaskInputs taskInputs) {
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        ExternalTaskResult result;
        AnsibleJob job = ansibleTowerResponse.getResponse();

        // A job that is not failed gets a context built from the job plus its "jobId", and is then
        // judged finished or running. A failed job gets a "Failed" result with "jobId" as an
        // output parameter.
        if (job.isNotFailed()) {
            Map<String, String> executionContext = AnsibleUtils.getExecContextFromAnsibleJob(job, parameters);
            executionContext.put("jobId", job.getId().toString());
            result = getResultIfJobNotFailed(job, executionContext, parameters, endPointProperties);
        } else {
            result = ExternalTaskResult.createResponseForFailure("Failed", String.format("Workflow Job failed for template: [%s] and Job Id: [%s]", job.getName(), job.getId()));
            result.setOutputParameter("jobId", String.valueOf(job.getId()));
        }
        // Built before the status check, so job links are appended in every outcome.
        String linkToWorkflowJob = createLinkToWorkflowDetails(job, parameters.getUrl());
        String description = PollableDetailedStatus.createStringDetailedStatus(result.getDetailedInfo() + linkToWorkflowJob).getStringDescription();

        // Node output and the log file are produced only for finished or failed results, not while
        // the job runs. getUrlWorkflowNodes throws AnsibleJobLogException when the job lacks a
        // workflow nodes link. That exception reaches the catch in getExternalTaskResult, and the
        // task reports "Failed".
        if (!result.getExecutionStatus().equals(PollableResult.ExecutionStatus.RUNNING)) {
            String workflowNodesOutput = getWorkflowNodesOutput(ansibleTowerResponse.getResponse(), endPointProperties, parameters);
            // getWorkflowNodesOutput returns error text instead of throwing, and that text is
            // non-blank, so it is passed on the same way as a real body.
            if (StringUtils.isNotBlank(workflowNodesOutput))
                AnsibleUtils.setOutparametersInProfiles(workflowNodesOutput, taskInputs, result);
            String workflowNodeUrl = getUrlWorkflowNodes(parameters, job);

            String fileHTMLReferenceLink = AnsibleUtils.writeJobLogToFile(workflowNodeUrl, job.getId().toString(), endPointProperties, parameters);

            if (StringUtils.isNotBlank(fileHTMLReferenceLink)) {
                result.setOutputParameter("logFileUrl", fileHTMLReferenceLink);
                // Links starting with "http" (which covers https) are used as is; any other value
                // gets a "file:" prefix. For example, "/var/log/x.html" becomes
                // "file:/var/log/x.html".
                String protocol = fileHTMLReferenceLink.startsWith("http") ? "" : "file:";
                String outputMsg = String.format("<br/><br/><a href=%s%s target='_blank'>View Workflow Nodes</a><br/>(%s)", protocol, fileHTMLReferenceLink, "If the above link is not clickable, try copying and pasting it into the address bar of your web browser.");
                // Rebuilt so the nodes link sits between the status text and the job links.
                description = PollableDetailedStatus.createStringDetailedStatus(result.getDetailedInfo() + outputMsg + linkToWorkflowJob).getStringDescription();
            }
        }

        result.setDetailedInfo(new TextNode(description));
        AnsibleUtils.logMessage(result);
        return result;
    }

    /**
     * This method returns the output of the workflow nodes.
     *
     * @param job                 workflow job.
     * @param endPointProperties  end point properties.
     * @param parameters          request params.
     *
     * @return returns the workflow nodes details.
     */
    private String getWorkflowNodesOutput(AnsibleJob job, Map<String, String> endPointProperties, RequestParameters parameters) {
        // Every failure here is turned into a returned message, so a nodes lookup problem never
        // stops the task result from being built.
        try {
            AnsibleJob.Related related = job.getRelated();
            // A job without a related workflow nodes link yields an empty string, which the caller
            // then skips.
            if (related == null || related.getWorkflowNodes() == null) {
                return StringUtils.EMPTY;
            }
            logger.info("Getting workflow nodes...");
            RequestResponse requestResponse = RestClientUtils.execGetRequest(endPointProperties, UriBuilder.fromPath(parameters.getUrl())
                    .path(related.getWorkflowNodes())
                    .build().toString());
            String responseBody = requestResponse.getResponseBody();

            // Any status other than 200 returns a message with the code and body instead of the
            // body itself.
            if (requestResponse.getResponseCode() != HttpStatus.SC_OK) {
                String errorMsg = String.format("Failed to get workflow nodes. Response code: [%s], Body: [%s].", requestResponse.getResponseCode(), responseBody);
                logger.error(errorMsg);
                return errorMsg;
            }

            logger.debug("Response Body: [{}]", responseBody);
            return responseBody;
        } catch (Exception ex) {
            String errorMsg = String.format("An error occurred while trying to get workflow nodes: [%s].", ex.getMessage());
            logger.error(errorMsg, ex);
            return errorMsg;
        }
    }

    /**
     * This method returns the url of the workflow nodes.
     *
     * @param parameters        request parameters.
     * @param job               ansible job.
     *
     * @return returns the url of the workflow nodes.
     */
    private String getUrlWorkflowNodes(RequestParameters parameters, AnsibleJob job) {
        // Requires the job, its related section and the workflow nodes link all to be non-null;
        // otherwise it throws.
        if (job != null && job.getRelated() != null && job.getRelated().getWorkflowNodes() != null) {
            return UriBuilder.fromPath(parameters.getUrl())
                    .path(job.getRelated().getWorkflowNodes())
                    .build().toString();
        }
        throw new AnsibleJobLogException("Job log workflow nodes url couldn't be created");
    }

    /**
     * This method is responsible to create link using job details the workflow job link.
     *
     * @param job     ansible job details.
     * @param baseUrl base url.
     *
     * @return returns the link to the workflow job.
     */
    private String createLinkToWorkflowDetails(AnsibleJob job, String baseUrl) {
        String jobUrl = job.getUrl(), jobDetails;
        // The presence of launched_by picks the UI route. For job id 7, that is baseUrl +
        // "/#/jobs/workflow/7" when present, and "/#/workflows/7" when absent. The second link
        // joins the base url with the job's own url.
        if (null != job.getLaunchedBy()) {
            logger.debug("[launched_by] attribute present in job response, treating the Ansible Automation Platform system as NEW version.");
            jobDetails = "/#/jobs/workflow/";
        } else {
            logger.debug("[launched_by] attribute NOT present in job response, treating the Ansible Automation Platform system as OLD/EXISTING version.");
            jobDetails = "/#/workflows/";
        }
        return String.format("<br/><br/><a href=%s target='_blank'>Open Job Details</a><br/><br/><a href=%s target='_blank'>Get Job Output</a>", AnsibleUtils.concatURLs(baseUrl, jobDetails + job.getId()), AnsibleUtils.concatURLs(baseUrl, jobUrl));
    }


    private ExternalTaskResult getResultIfJobNotFailed(AnsibleJob job, Map<String, String> executionContext, RequestParameters parameters, Map<String, String> endPointProperties) {
        // A non-null finished value means success. The job id output key is "job_id" for sliced
        // jobs and "jobId" otherwise.
        if (job.getFinished() != null) {
            String detailedStatus = String.format("Workflow template: [%s] ran successfully.", job.getName());
            ExternalTaskResult response = ExternalTaskResult.createResponseForFinished("Succeeded", detailedStatus);
            response.setOutputParameter(job.isSlicedJob() ? "job_id" : "jobId", String.valueOf(job.getId()));

            return response;

        } else if (job.isStarted()) {
            // Progress comes from "request_counter" in the parameters' context, defaulting to "1".
            // A non-numeric value makes parseInt throw NumberFormatException, which ends in a
            // "Failed" result.
            int requestCounter = Integer.parseInt(parameters.getExecutionContext().getOrDefault("request_counter", "1"));
            return ExternalTaskResult.createResponseForRunning("Running", AnsibleUtils.getStatusOfExecution(job.getStatus()), AnsibleUtils.getProgressOfExecution(requestCounter), AnsibleConstants.POLLING_INTERVAL, executionContext);
        } else {
            // A job that has neither finished nor started is reported as running with progress
            // fixed at 1.
            return ExternalTaskResult.createResponseForRunning("Waiting to start", AnsibleUtils.getStatusOfExecution(job.getStatus()), 1, AnsibleConstants.POLLING_INTERVAL, executionContext);
        }
    }

}

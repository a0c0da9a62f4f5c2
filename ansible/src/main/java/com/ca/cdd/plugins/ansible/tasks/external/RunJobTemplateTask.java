/*
 * Launches an Ansible Tower job template and then reports on the job across repeated polls. On
 * each call, the presence of job_url in the execution context decides the path. Without it, the
 * template's launch endpoint is sent a POST. With it, the job is fetched with a GET, using job_url
 * or else job_id. Both paths go through getTaskResultFromAnsibleJob, which produces a running,
 * finished or failed result and adds links to the job. For results that are no longer running, it
 * also stores output parameters and the job log link. Sliced jobs are returned as running with
 * slicedJob set, so that ExternalFactory sends later polls to the workflow task.
 */
package com.ca.cdd.plugins.ansible.tasks.external;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RunJobTemplateTask implements IExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(RunJobTemplateTask.class);

    @Override
    public ExternalTaskResult getExternalTaskResult(ExternalTaskInputs taskInputs) {
        ExternalTaskResult taskResult;
        String templateName = "";

        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        Map<String, String> executionContext = taskInputs.getExecutionContext();
        String executionId = taskInputs.getExecutionId();

        try {
            templateName = taskProperties.get("templateName");
            RequestParameters parameters = AnsibleUtils.getRequestParameters(endPointProperties, taskProperties, executionContext);
            // The execution id is added to the parameters' context before either branch, so it is
            // present for the helpers that later receive the parameters.
            parameters.getExecutionContext().put("executionId", executionId);
            // A job_url in the context means an earlier call already launched the job, so this
            // call only polls its status.
            if (isJobRunAlready(parameters)) {
                taskResult = getJobStatus(taskInputs, parameters);
            } else {
                taskResult = launchJobTemplate(taskInputs, parameters);
            }

        } catch (Exception e) {
            String internalErrorMessage = String.format("Error while executing job template '%s'", templateName);
            String ansibleUrl = AnsibleUtils.getEndpointProperty(endPointProperties, "url");
            // When the exception has a message, the result is HTML: the internal message, the
            // exception's message and a link to the endpoint URL. Otherwise only the internal
            // message is used.
            String errorMessage = StringUtils.isEmpty(e.getMessage())?
                    internalErrorMessage :
                    String.format("%s<br/>%s .<br/>%s", internalErrorMessage, e.getMessage(),
                            String.format("<a href=%s target='_blank'>Open in Ansible Tower</a>", ansibleUrl));

            logger.error(internalErrorMessage, e);

            taskResult = ExternalTaskResult
                    .createResponseForFailure("Failed", errorMessage);
        }
        return AnsibleUtils.setDeploymentChange(taskInputs, taskResult);
    }

    /**
     * Returns true only when the context is non-null, is not empty and contains a job_url.
     */
    private Boolean isJobRunAlready(RequestParameters parameters) {
        return parameters.getExecutionContext() != null
                && !parameters.getExecutionContext().isEmpty()
                && parameters.getExecutionContext().get("job_url") != null;
    }

    private ExternalTaskResult getJobStatus(ExternalTaskInputs taskInputs,
                                            RequestParameters parameters) throws IOException, URISyntaxException {
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        String url = getUrlForExecuteJobFromContextUrl(parameters);
        // getJobStatus runs only when job_url is non-null, so this fallback is reached only when
        // job_url builds an empty string. In that case the URL becomes the base URL followed by
        // /api/v2/jobs/ and the job_id from the context.
        url = url.isEmpty()? getUrlForExecuteJobFromContextId(parameters) : url;

        AnsibleTowerResponse<AnsibleJob> job =
                RestClientUtils.execGetRequestWithHandler(url, AnsibleJob.class, endPointProperties);
        return getTaskResultFromAnsibleJob(job, parameters, taskInputs);
    }

    private ExternalTaskResult launchJobTemplate(ExternalTaskInputs taskInputs,
                                                    RequestParameters parameters)
            throws IOException, URISyntaxException {
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

        String url = getUrlLaunchJobTemplate(parameters);
        AnsibleTowerResponse<AnsibleJob> ansibleTowerResponse =
                RestClientUtils.execPostRequestWithHandler(url, parameters.getEntity(), AnsibleJob.class, endPointProperties);

        return getTaskResultFromAnsibleJob(ansibleTowerResponse, parameters, taskInputs);
    }

    private String getUrlForExecuteJobFromContextUrl(RequestParameters parameters) {

        return UriBuilder.fromPath(parameters.getExecutionContext().get("job_url"))
                .build().toString();

    }

    private String getUrlForExecuteJobFromContextId(RequestParameters parameters) {

        return UriBuilder.fromPath(parameters.getUrl())
                .path("/api/v2/jobs/")
                .path(parameters.getExecutionContext().get("job_id"))
                .build().toString();

    }

    /**
     * Encodes the template name for use in a path. URLEncoder turns spaces into "+", so those are
     * replaced with "%20": "My Template" becomes "My%20Template". The encoded name is written back
     * into the parameters, so calling this a second time on the same parameters would encode it
     * again.
     */
    protected String getUrlLaunchJobTemplate(RequestParameters parameters) throws UnsupportedEncodingException {
        String templateName = parameters.getTemplateName();
        String tempNameForUrl  = URLEncoder.encode(templateName, StandardCharsets.UTF_8.toString()).replace("+", "%20");
        parameters.setTemplateName(tempNameForUrl);

        return UriBuilder.fromPath(parameters.getUrl())
                .path("/api/v2/job_templates/")
                .path(parameters.getTemplateName())
                .path("/launch/")
                .build().toString();
    }

    private String getUrlDownloadJobOutput(RequestParameters parameters, AnsibleJob job) {
        // Needs the job's related stdout path. Without it, an AnsibleJobLogException is thrown,
        // which getExternalTaskResult's catch turns into a failure result.
        if(job != null && job.getRelated() != null && job.getRelated().getStdout() != null) {
            return UriBuilder.fromPath(parameters.getUrl())
                    .path(job.getRelated().getStdout())
                    .queryParam("format", "txt_download")
                    .build().toString();
        } else {
            throw new AnsibleJobLogException("Job log download url couldn't be created");
        }
    }

    private ExternalTaskResult getTaskResultFromAnsibleJob(AnsibleTowerResponse<AnsibleJob> ansibleTowerResponse, RequestParameters parameters,
                                                         ExternalTaskInputs taskInputs) {
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        AnsibleJob job = ansibleTowerResponse.getResponse();

        ExternalTaskResult result;
        if(job.isNotFailed()) {
            Map<String, String> executionContext = AnsibleUtils.getExecContextFromAnsibleJob(job, parameters);
            // job_id is stored so that later polls, and CancelJobTask, can locate the job.
            executionContext.put("job_id", job.getId().toString());
            if (job.isSlicedJob()) {
                // A sliced job returns early, so it gets none of the links, output parameters or
                // log handling below.
                return handleASlicedJob(parameters, job, executionContext);
            }

            result = getResultIfJobNotFailed(job, executionContext, parameters, endPointProperties);

        } else {
            // A failed job still reports its id as an output parameter.
            result = ExternalTaskResult.createResponseForFailure("Failed",
                    String.format("Job was failed. Job's template name: [%s]. Job Id: [%s]", job.getName(), job.getId()));
            result.setOutputParameter("job_id", String.valueOf(job.getId()));
        }

        // The deployment and job links are placed before whatever detailed info the branch above
        // produced.
        String linkToDeployment = createLinkToDeployment(parameters.getUrl(), job.getId(), job.getUrl());
        String description = PollableDetailedStatus
                .createStringDetailedStatus(linkToDeployment + result.getDetailedInfo())
                .getStringDescription();
        result.setDetailedInfo(new TextNode(description));

        // Only finished and failed results reach this block. A job that is still running skips the
        // output parameters and the log download until a later poll.
        if(result.getExecutionStatus() != PollableResult.ExecutionStatus.RUNNING) {
            AnsibleUtils.setOutparametersInProfiles(ansibleTowerResponse.getResponseAsText(), taskInputs, result);
            String downloadUrl = getUrlDownloadJobOutput(parameters, job);
            String fileHTMLReferenceLink =
                    AnsibleUtils.writeJobLogToFile(downloadUrl, job.getId().toString(), endPointProperties, parameters);

            if(StringUtils.isNotBlank(fileHTMLReferenceLink)) {
                // Links that start with http are used as they are. Any other value is treated as a
                // local path and given the file: prefix.
                String protocol = fileHTMLReferenceLink.startsWith("http") ? "" : "file:";
                String outputMsg = String.format(
                        "<a href=%s%s target='_blank'>View job output</a><br/>(%s)<br/>",
                        protocol, fileHTMLReferenceLink,
                        "If the above link is not clickable, try copying and pasting it into the address bar of your web browser.");
                String stringDescription = PollableDetailedStatus
                        .createStringDetailedStatus(outputMsg + result.getDetailedInfo())
                        .getStringDescription();
                // The combined description is limited to 10000 characters, and the detailed info
                // is replaced only when truncate returns a non-null value.
                String truncateMsg = AnsibleUtils.truncate(stringDescription, 10000);
                if (truncateMsg != null) {
                    result.setDetailedInfo(new TextNode(truncateMsg));
                }

                result.setOutputParameter("logFileUrl", fileHTMLReferenceLink);
            }

        }
        AnsibleUtils.logMessage(result);
        return result;
    }

    /**
     * Reports the sliced job as running and stores slicedJob=true in the returned context, which
     * makes ExternalFactory choose the workflow task on the next poll.
     */
    private ExternalTaskResult handleASlicedJob(RequestParameters parameters, AnsibleJob job, Map<String, String> executionContext) {
        executionContext.put("slicedJob", Boolean.TRUE.toString());
        logger.debug("A sliced job is found: [{}], plugin will process it as a workflow job resource.", job.getName());
        // request_counter defaults to 1 when it is absent. A non-numeric value throws
        // NumberFormatException, which ends in the caller's failure result.
        int requestCounter = Integer.parseInt(parameters.getExecutionContext()
                .getOrDefault("request_counter", "1"));
        return ExternalTaskResult.createResponseForRunning(
                "Running", AnsibleUtils.getStatusOfExecution(job.getStatus()),
                AnsibleUtils.getProgressOfExecution(requestCounter), AnsibleConstants.POLLING_INTERVAL, executionContext);
    }

    private String createLinkToDeployment(String url, Integer id, String apiUrl) {
        url = checkTrailingSlash(url);
        return String.format("<a href=%s/#/jobs/playbook/%s target='_blank'>Link to deployment</a><br/>" +
                "<a href=%s%s target='_blank'>Link to job</a><br/>", url, id, url, apiUrl);
    }

    private String checkTrailingSlash(String url) {
        return url.replaceAll("/$", "");
    }

    private ExternalTaskResult getResultIfJobNotFailed(AnsibleJob job, Map<String, String> executionContext,
                                                       RequestParameters parameters, Map<String, String> endPointProperties) {
        ExternalTaskResult response;
        // A non-null finish time marks the job as done. Otherwise, whether it has started decides
        // between the running result and the waiting result.
        if (job.getFinished() != null) {
            String stdout = job.getResultStdout();
            // When the job carries no result stdout, the text is fetched from Tower. The stdout is
            // limited to 10000 characters before it becomes the detail of the result.
            if (StringUtils.isEmpty(stdout)) {
                stdout = getJobStdout(job, endPointProperties, parameters);
            }
            response = ExternalTaskResult.createResponseForFinished("Succeeded",
                    AnsibleUtils.truncate(stdout, 10000));
            response.setOutputParameter("job_id", String.valueOf(job.getId()));
        } else {
            if (job.isStarted()) {
                int requestCounter = Integer.parseInt(parameters.getExecutionContext()
                                .getOrDefault("request_counter", "1"));
                response = ExternalTaskResult
                        .createResponseForRunning("Running",
                                AnsibleUtils.getStatusOfExecution(job.getStatus()),
                                AnsibleUtils.getProgressOfExecution(requestCounter),
                                AnsibleConstants.POLLING_INTERVAL, executionContext);
            } else {
                // A job that has not started yet is reported with a fixed progress of 1.0 rather
                // than a value based on the request counter.
                response = ExternalTaskResult
                        .createResponseForRunning("Waiting to start",
                                AnsibleUtils.getStatusOfExecution(job.getStatus()),
                                1.0F, AnsibleConstants.POLLING_INTERVAL, executionContext);
            }
        }
        return response;
    }

    /**
     * Never throws. It returns an empty string when the job has no stdout link, and a fixed
     * message when the response is not 200 or any exception occurs. Because of this, a finished
     * job always produces a succeeded result here.
     */
    private String getJobStdout(AnsibleJob job, Map<String, String> endPointProperties, RequestParameters parameters) {
        try {
            AnsibleJob.Related related = job.getRelated();
            if (related == null || related.getStdout() == null) {
                return "";
            }

            String stdoutUrl = UriBuilder.fromPath(parameters.getUrl())
                    .path(related.getStdout())
                    .queryParam("format", "txt")
                    .build().toString();

            logger.info("Start to get stdout with url = '{}'",  stdoutUrl);

            RequestResponse requestResponse = RestClientUtils.execGetRequest(endPointProperties, stdoutUrl);
            if (requestResponse.getResponseCode() != HttpStatus.SC_OK) {
                logger.error("Failed to get stdout response code = '{}' body = '{}'",
                        requestResponse.getResponseCode(), requestResponse.getResponseBody());
                return "Unable to retrieve stdout detailed response from the Ansible server";
            }
            return requestResponse.getResponseBody();
        } catch (Exception ex) {
            logger.error("Failed to get stdout due to = '{}'", ex.getMessage(), ex);
            return "Unable to retrieve stdout detailed response from the Ansible server";
        }
    }

}

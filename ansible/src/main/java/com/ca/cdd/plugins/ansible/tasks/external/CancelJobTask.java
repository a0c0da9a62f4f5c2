/*
 * Cancels an Ansible Tower job by sending a POST to that job's cancel endpoint. The job id comes
 * from the execution context: "jobId" is read first and "job_id" is used when that is blank. The
 * context's "job_url" decides whether the workflow-jobs path or the plain jobs path is used. A
 * missing id and any exception both become failure results, and every outcome passes through
 * AnsibleUtils.setDeploymentChange before it is returned.
 */
package com.ca.cdd.plugins.ansible.tasks.external;

import com.ca.cdd.plugins.ansible.model.parameters.RequestParameters;
import com.ca.cdd.plugins.ansible.utils.AnsibleUtils;
import com.ca.cdd.plugins.ansible.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CancelJobTask implements IExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(CancelJobTask.class);

    @Override
    public ExternalTaskResult getExternalTaskResult(ExternalTaskInputs taskInputs) {

        ExternalTaskResult result;
        // Starts as an empty string so the catch block can still format its message when the
        // failure happens before the context is read.
        String jobId = "";
        try {
            RequestParameters parameters = AnsibleUtils.getRequestParameters(
                    taskInputs.getEndPointProperties(),
                    taskInputs.getTaskProperties(),
                    taskInputs.getExecutionContext());

            jobId = parameters.getExecutionContext().get("jobId");

            // A blank "jobId" falls back to "job_id", which is the key that RunJobTemplateTask
            // writes into the context after it launches a job.
            if (StringUtils.isBlank(jobId)) {
                jobId = parameters.getExecutionContext().get("job_id");
            }

            if (jobId != null) {
                logger.info("Start to cancel job with id '{}'",  jobId);

                // With a plain job such as id 42, the URL is the endpoint URL followed by
                // /api/v2/jobs/42/cancel/.
                String url = getUrlForCancelJob(parameters, jobId);

                // Only reaching the next line counts as success; any exception thrown by the
                // request is handled by the catch block below.
                RestClientUtils.execPostRequest(url, taskInputs.getEndPointProperties());

                String msg = String.format("Job with id %s stopped successfully", jobId);
                logger.info("Job with id '{}' stopped successfully", jobId);

                result = ExternalTaskResult.createResponseForFinished(
                        "Succeeded",
                        msg);
            } else {
                logger.error("Could not find job Id in context");
                result = ExternalTaskResult.createResponseForFailure(
                        "Failed",
                        "Could not find job Id in context");

            }
        } catch (Exception e) {
            String internalErrorMessage = String.format("Failed to cancel job [%s]", jobId);
            // The exception's own message is shown when there is one; when it is null or empty,
            // the internal message with the job id is used instead.
            String errorMessage = StringUtils.isEmpty(e.getMessage())? internalErrorMessage : e.getMessage();

            logger.error(internalErrorMessage, e);

            result = ExternalTaskResult
                    .createResponseForFailure("Failed", errorMessage);
        }
        // The success, missing-id and exception branches all meet here, so the deployment change
        // is applied to every result.
        return AnsibleUtils.setDeploymentChange(taskInputs, result);

    }

    /**
     * Picks /api/v2/workflow_jobs/ when the context's job_url contains "/workflow_jobs/", and
     * /api/v2/jobs/ otherwise, including when job_url is absent, because StringUtils.contains
     * returns false for null. For example, id 7 of a workflow job gives the base URL followed by
     * /api/v2/workflow_jobs/7/cancel/.
     */
    private String getUrlForCancelJob(RequestParameters parameters, String jobId) {
        boolean workflowJob = StringUtils.contains(parameters.getExecutionContext().get("job_url"), "/workflow_jobs/");
        return UriBuilder.fromPath(parameters.getUrl())
                .path(workflowJob ? "/api/v2/workflow_jobs/" : "/api/v2/jobs/")
                .path(jobId)
                .path("/cancel/")
                .build().toString();
    }

}

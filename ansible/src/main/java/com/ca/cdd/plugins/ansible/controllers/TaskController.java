/*
 * Receives POST requests that start a job template or a workflow template. Both methods follow the
 * same steps: ensure the execution context map exists, record the service path in it under
 * SERVICE_URL, and store it back on the inputs. They then call
 * AnsibleUtils.isSecondaryServerRequired and let ExternalFactory build a task for the action query
 * parameter, which is run on the inputs.
 */
package com.ca.cdd.plugins.ansible.controllers;

import com.ca.cdd.plugins.ansible.tasks.external.ExternalFactory;
import com.ca.cdd.plugins.ansible.tasks.external.IExternalTask;
import com.ca.cdd.plugins.ansible.utils.AnsibleUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("api/tasks")
public class TaskController {

    private static Logger logger = LoggerFactory.getLogger(TaskController.class);

    @POST
    @Path("runBuild")
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult executeJob(@QueryParam("action") String action, ExternalTaskInputs taskInputs) throws Exception {
        logger.info("Start running job template...");

        Map<String, String> executionContext = taskInputs.getExecutionContext();
        // A request without an execution context gets a fresh map, so the put below never works on
        // null.
        if (executionContext == null) {
            executionContext = new HashMap<>();
        }
        executionContext.put("SERVICE_URL", "api/tasks/runBuild");
        // Storing the map back on the inputs means the same map, now holding SERVICE_URL, travels
        // with taskInputs into the helper and the task.
        taskInputs.setExecutionContext(executionContext);
        AnsibleUtils.isSecondaryServerRequired(executionContext, taskInputs);

        // The third argument repeats this endpoint's path segment.
        IExternalTask externalTask = ExternalFactory.buildTask(action, executionContext, "runBuild");
        return externalTask.getExternalTaskResult(taskInputs);
    }

    @POST
    @Path("run-workflow-template")
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult executeWorkflowTemplateJob(@QueryParam("action") String action, ExternalTaskInputs taskInputs) throws Exception{
        logger.info("Start running workflow template...");

        Map<String, String> executionContext = taskInputs.getExecutionContext();
        if (executionContext == null) {
            executionContext = new HashMap<>();
        }
        executionContext.put("SERVICE_URL", "api/tasks/run-workflow-template");
        taskInputs.setExecutionContext(executionContext);
        AnsibleUtils.isSecondaryServerRequired(executionContext, taskInputs);

        // Same flow as executeJob; only the SERVICE_URL value and the path passed to the factory
        // differ.
        IExternalTask externalTask = ExternalFactory.buildTask(action, executionContext, "run-workflow-template");
        return externalTask.getExternalTaskResult(taskInputs);
    }
}

/*
 * Maps a pipeline action name, matched without regard to case, to the task that carries it out.
 * "execute" starts either a job template run or a workflow template run, and "stop" cancels a job.
 * Any other action is logged and rejected with UnsupportedOperationException.
 */
package com.ca.cdd.plugins.ansible.tasks.external;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalFactory {


    private static final Logger logger = LoggerFactory.getLogger(ExternalFactory.class);

    public static IExternalTask buildTask(String action, Map<String, String> executionContext, String pipelineType) {
        // action must not be null, because equalsIgnoreCase is called on it directly.
        if (action.equalsIgnoreCase("execute")) {
            // The workflow task is chosen when the context has slicedJob set to "true" or when
            // pipelineType is run-workflow-template. RunJobTemplateTask sets slicedJob itself when
            // it finds a sliced job, so later polls of that job come here. For example, with no
            // slicedJob and a null pipelineType, the result is RunJobTemplateTask.
            if (!Boolean.parseBoolean(executionContext.get("slicedJob")) && !(StringUtils.isNotBlank(pipelineType) && pipelineType.equalsIgnoreCase("run-workflow-template"))) {
                return new RunJobTemplateTask();
            } else {
                return new RunWorkflowTemplateTask();
            }
        } else if ("stop".equalsIgnoreCase(action)) {
            return new CancelJobTask();
        } else {
            logger.error("Action '{}', is not supported", action);
            throw new UnsupportedOperationException("Unsupported action " + action);
        }
    }

}

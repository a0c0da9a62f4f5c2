// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to a task call: its state, its output parameters and the deployment change that it brings.
 */
public class ExternalTaskResult extends PollableResult {

    @JsonProperty
    private final Map<String, String> outputParameters = new LinkedHashMap<>();

    @JsonProperty
    private List<PluginModelApplicationVersionChange> deploymentChange;

    private static ExternalTaskResult create(ExecutionStatus executionStatus, String status, String detailedInfo,
            float progress, int pollingInterval, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult();
        result.setState(executionStatus, status, detailedInfo, progress, pollingInterval, executionContext);
        return result;
    }

    public static ExternalTaskResult createResponseForFinished(String status, String detailedInfo) {
        return create(ExecutionStatus.FINISHED, status, detailedInfo, 100f, 0, null);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String detailedInfo) {
        return create(ExecutionStatus.FAILED, status, detailedInfo, 100f, 0, null);
    }

    public static ExternalTaskResult createResponseForRunning(String status, String detailedInfo, float progress,
            int pollingInterval, Map<String, String> executionContext) {
        return create(ExecutionStatus.RUNNING, status, detailedInfo, progress, pollingInterval, executionContext);
    }

    public void setOutputParameter(String name, String value) {
        outputParameters.put(name, value);
    }

    public void setDeploymentChange(List<PluginModelApplicationVersionChange> deploymentChange) {
        this.deploymentChange = deploymentChange;
    }
}

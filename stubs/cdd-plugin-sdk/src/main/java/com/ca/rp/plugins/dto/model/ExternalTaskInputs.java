// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * What CDD sends to run a task, and again, with the execution context of the last result, while it is running.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalTaskInputs {

    @JsonProperty
    private String executionId;

    @JsonProperty
    private Map<String, String> endPointProperties;

    @JsonProperty
    private Map<String, String> taskProperties;

    @JsonProperty
    private Map<String, String> executionContext;

    @JsonProperty
    private List<PluginModelApplicationVersionChange> deploymentBuildNumbers;

    public String getExecutionId() {
        return executionId;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentBuildNumbers() {
        return deploymentBuildNumbers;
    }
}

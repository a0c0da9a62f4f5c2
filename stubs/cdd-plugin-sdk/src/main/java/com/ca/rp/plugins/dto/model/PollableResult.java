// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Map;

/**
 * The state of a task that CDD polls: while it is RUNNING, CDD calls again after the polling interval
 * with the execution context.
 */
public class PollableResult {

    public enum ExecutionStatus { RUNNING, FINISHED, FAILED }

    @JsonProperty
    private ExecutionStatus executionStatus;

    @JsonProperty
    private String status;

    @JsonProperty
    private JsonNode detailedInfo;

    @JsonProperty
    private float progress;

    @JsonProperty
    private int pollingInterval;

    @JsonProperty
    private Map<String, String> executionContext;

    protected void setState(ExecutionStatus executionStatus, String status, String detailedInfo, float progress,
            int pollingInterval, Map<String, String> executionContext) {
        this.executionStatus = executionStatus;
        this.status = status;
        this.detailedInfo = TextNode.valueOf(detailedInfo);
        this.progress = progress;
        this.pollingInterval = pollingInterval;
        this.executionContext = executionContext;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * The detailed information as text.
     */
    public String getDetailedInfo() {
        return detailedInfo == null ? null : detailedInfo.asText();
    }

    public void setDetailedInfo(JsonNode detailedInfo) {
        this.detailedInfo = detailedInfo;
    }
}

/*
 * Jackson view of one job record from the JSON API, holding its id, URL, name, status, failure
 * flag, start and finish times, captured stdout, the nested "related" links, the launcher and the
 * sliced-job flag. Unknown JSON fields are skipped, so only these properties bind. Callers read
 * state through derived checks such as isNotFailed and isStarted rather than the raw fields.
 */
package com.ca.cdd.plugins.ansible.model.templatesDto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnsibleJob {

	@JsonProperty(value = "id")
	private Integer id;

	@JsonProperty(value = "url")
	private String url;

	@JsonProperty(value = "name")
	private String name;

	@JsonProperty(value = "status")
	private String status;

	@JsonProperty(value = "failed")
	private Boolean failed;

	@JsonProperty(value = "started")
	private String startedTime;

	@JsonProperty(value = "finished")
	private String finishedTime;

	@JsonProperty(value = "result_stdout")
	private String resultStdout;

	private Related related;

	@JsonProperty(value = "launched_by")
	private WorkflowJobLauncher launchedBy;

    /**
     * A primitive, so it stays false when "is_sliced_job" is missing from the JSON.
     */
    @JsonProperty(value = "is_sliced_job")
    private boolean slicedJob;

	public Integer getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public Related getRelated() {
		return related;
	}

	public void setRelated(Related related) {
		this.related = related;
	}

	/**
	 * True only when "failed" was present and false; a missing or null flag gives false, so an
	 * unreported result never counts as success.
	 */
	public Boolean isNotFailed() {
		return null != failed && !failed;
	}

	public String getFinished() {
		return finishedTime;
	}

	/**
	 * True once a start time exists or while the status is "pending" in any letter case; when
	 * startedTime is null, status is read, so it must be set.
	 */
	public boolean isStarted() {
		return this.startedTime != null || this.status.equalsIgnoreCase("pending");
	}

	public String getResultStdout() {
		return resultStdout;
	}

	@Override
	public String toString() {
		return "AnsibleJob [id=" + id + ", url=" + url + ", name=" + name + ", status=" + status + ", failed=" + failed
				+ ", startedTime=" + startedTime + ", finishedTime=" + finishedTime + ", resultStdout=" + resultStdout
				+ ", related=" + related + ", launchedBy=" + launchedBy + "]";
	}

	/**
	 * Nested link set: "stdout" binds by field name and "workflow_nodes" by annotation, each held
	 * as a plain string.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Related {

		private String stdout;

		@JsonProperty(value = "workflow_nodes")
		private String workflowNodes;

		public String getStdout() {
			return stdout;
		}

		public void setStdout(String stdout) {
			this.stdout = stdout;
		}

		public String getWorkflowNodes() {
			return workflowNodes;
		}

		public void setWorkflowNodes(String workflowNodes) {
			this.workflowNodes = workflowNodes;
		}
	}

	public WorkflowJobLauncher getLaunchedBy() {
		return launchedBy;
	}

	public void setLaunchedBy(WorkflowJobLauncher launchedBy) {
		this.launchedBy = launchedBy;
	}

    public boolean isSlicedJob() {
        return slicedJob;
    }
}

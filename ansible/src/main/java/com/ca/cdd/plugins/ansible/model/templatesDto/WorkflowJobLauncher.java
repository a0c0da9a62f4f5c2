package com.ca.cdd.plugins.ansible.model.templatesDto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A job's launched_by, which only newer Ansible Tower versions send.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowJobLauncher {
}

/*
 * Jackson target for a template listing that keeps only the "results" array and ignores every
 * other field.
 */
package com.ca.cdd.plugins.ansible.model.ansibleLists;

import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTemplate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnsibleTemplatesList {

	@JsonProperty(value = "results")
	private List<AnsibleTemplate> templatesList;

	public List<AnsibleTemplate> getList() {
		return templatesList;
	}

}

/*
 * Builds the value lists for pickers of job templates, workflow job templates and credentials. Job
 * templates come from AnsibleUtils. Workflow templates and credentials are fetched with a GET on a
 * UriBuilder path and parsed through AnsibleTowerResponse. Each entry's getFieldAndValue key and
 * value become one SerializablePair in a DynamicValuesOutput. A null list or null "results" yields
 * the shared empty output. Errors are logged and rethrown unchanged.
 */
package com.ca.cdd.plugins.ansible.tasks.dynamic;

import com.ca.cdd.plugins.ansible.model.ansibleLists.AnsibleCredentialsList;
import com.ca.cdd.plugins.ansible.model.ansibleLists.AnsibleTemplatesList;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTowerResponse;
import com.ca.cdd.plugins.ansible.utils.AnsibleUtils;
import com.ca.cdd.plugins.ansible.utils.RestClientUtils;
import com.ca.cdd.plugins.shared.utils.PropertyUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DynamicListTask {

	private static final Logger logger = LoggerFactory.getLogger(DynamicListTask.class);

	/**
	 * Read once at class load with a default of "10"; a non-numeric property value makes class
	 * initialization fail.
	 */
	private static final int MAX_RESULTS = Integer.parseInt(
			PropertyUtils.getInstance().getProperty("cdd.plugins.max_items_in_dynamic_result", "10"));

	/**
	 * Shared by every call that finds no list, so callers must treat it as read-only.
	 */
	private static final DynamicValuesOutput EMPTY_DYNAMIC_VALUES_OUTPUT = new DynamicValuesOutput(
			Collections.emptyList(), 0);

	public DynamicValuesOutput getAvailableJobTemplates(Map<String, String> endpointProperties, String filter)
			throws Exception {

		try {
			// Searching and paging for job templates are left entirely to AnsibleUtils.
			AnsibleTemplatesList list = AnsibleUtils.getJobTemplates(endpointProperties, filter);

			DynamicValuesOutput dynamicValuesOutput = getDynamicValuesOutput(list);

			logger.info("Dynamic values were returned");
			return dynamicValuesOutput;
		} catch (Exception e) {
			logger.error("Failed getting ansible job templates from Ansible API", e.getMessage(), e);
			// Rethrown after logging so the caller still receives the original exception type.
			throw e;
		}
	}

	/**
	 * The filter is added as an encoded "search" query parameter with no page_size, so the
	 * server's default page size applies.
	 */
	private String getPathToWorkflowJobTemplates(String path, String filter) {
		return UriBuilder
				.fromPath(path).path(AnsibleUtils.getAnsiblePath("workflow_job_templates/"))
				.queryParam("search", filter)
				.build()
				.toString();
	}

	/**
	 * Keeps the order of "results"; numOfResults counts only the entries on this one page, not the
	 * server total.
	 */
	private DynamicValuesOutput getDynamicValuesOutput(AnsibleTemplatesList templatesList) {

		boolean isJobTemplatesListValid = templatesList != null && templatesList.getList() != null;
		if (isJobTemplatesListValid) {
			DynamicValuesOutput dynamicValuesOutput = new DynamicValuesOutput();
			List<SerializablePair> values = new ArrayList<>();
			templatesList.getList()
					.forEach(e -> values.add(new SerializablePair(e.getFieldAndValue().getKey(), e.getFieldAndValue().getValue())));
			dynamicValuesOutput.setValues(values);
			dynamicValuesOutput.setNumOfResults(values.size());
			logger.debug("Dynamic values fetched for templates: {}", dynamicValuesOutput.getValues().stream().map(v -> v.getValue()).collect(Collectors.toList()));

			return dynamicValuesOutput;
		}
		// Covers both a null list object and a response without "results".
		return EMPTY_DYNAMIC_VALUES_OUTPUT;
	}

	public DynamicValuesOutput getCredentials(Map<String, String> endpointProperties, String filter) throws Exception{
		try {
			String baseUrl = endpointProperties.get("url");
			// The page size is capped at MAX_RESULTS, and the "next" link is not read, so at most
			// one page of credentials is shown.
			String path = getPathToCredentials(baseUrl, filter, MAX_RESULTS);
			// Only the parsed object is used; the raw response text stays unused.
			AnsibleTowerResponse<AnsibleCredentialsList> ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleCredentialsList.class, endpointProperties);
			AnsibleCredentialsList ansibleCredentialsList = ansibleTowerResponse.getResponse();
			DynamicValuesOutput dynamicValuesOutput = getDynamicValuesOutput(ansibleCredentialsList);

			logger.info("Dynamic values were returned");
			return dynamicValuesOutput;
		} catch (Exception e) {
			logger.error("Failed getting ansible credentials from Ansible API", e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Same conversion as the template overload, applied to credential entries.
	 */
	private DynamicValuesOutput getDynamicValuesOutput(AnsibleCredentialsList credentialsList) {

		boolean isCredentialListValid = credentialsList != null && credentialsList.getList() != null;
		if (isCredentialListValid) {
			DynamicValuesOutput dynamicValuesOutput = new DynamicValuesOutput();
			List<SerializablePair> values = new ArrayList<>();
			credentialsList.getList()
					.forEach(e -> values.add(new SerializablePair(e.getFieldAndValue().getKey(), e.getFieldAndValue().getValue())));
			dynamicValuesOutput.setValues(values);
			dynamicValuesOutput.setNumOfResults(values.size());
			logger.debug("Dynamic values fetched for credentials: {}", dynamicValuesOutput.getValues().stream().map(v -> v.getValue()).collect(Collectors.toList()));

			return dynamicValuesOutput;
		}
		return EMPTY_DYNAMIC_VALUES_OUTPUT;
	}

	/**
	 * For example, filter "ssh" and pageSize 10 give the credentials path followed by
	 * "?search=ssh&page_size=10".
	 */
	private static String getPathToCredentials(String path, String filter, Integer pageSize) {
		return UriBuilder
				.fromPath(path).path(AnsibleUtils.getAnsiblePath("credentials/"))
				.queryParam("search", filter)
				.queryParam("page_size", pageSize)
				.build()
				.toString();
	}

	/**
	 * Unlike the job template lookup, the request is built here from the "url" endpoint property.
	 */
	public DynamicValuesOutput getWorkflowTemplates(Map<String, String> endPointProperties, String filter) throws Exception {
		try {
			String baseUrl = endPointProperties.get("url");
			String path = getPathToWorkflowJobTemplates(baseUrl, filter);
			AnsibleTowerResponse<AnsibleTemplatesList> ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleTemplatesList.class, endPointProperties);
			AnsibleTemplatesList list = ansibleTowerResponse.getResponse();
			DynamicValuesOutput dynamicValuesOutput = getDynamicValuesOutput(list);
			// Logs how many workflow templates came back on this page.
			logger.debug("[{}] worlflow templates are found.", list.getList().size());

			logger.info("Dynamic values were returned");
			return dynamicValuesOutput;
		} catch (Exception e){
			// Logs the message and the stack trace, then rethrows the exception so the caller
			// decides how to handle the failure.
			logger.error("An error occurred while trying to get workflow templates: [{}].", e.getMessage(), e);
			throw e;
		}
	}
}

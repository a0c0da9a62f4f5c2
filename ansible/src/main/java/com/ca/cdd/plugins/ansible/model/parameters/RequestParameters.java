/*
 * Mutable holder for one request's inputs, filled through setters after a no-argument
 * construction; nothing is set by default, so each getter returns null until its setter has run.
 */
package com.ca.cdd.plugins.ansible.model.parameters;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * What a task sends to Ansible Tower: the Tower's url, the template, the launch body and the execution context.
 */
public class RequestParameters {

    private String url;
    private String templateName;
    private String templateId;
    /**
     * An Apache HttpClient entity, so it can be set directly as a request body.
     */
    private HttpEntity entity;
    /**
     * Held by reference: the setter stores the caller's map itself, so later changes to that map
     * show through the getter.
     */
    private Map<String, String> executionContext;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }
}

/*
 * Exposes three POST endpoints under api/dynamic-values that return dynamic value lists for job
 * templates, workflow templates and credentials. Each builds a new DynamicListTask per request and
 * hands it the endpoint properties from the JSON body together with an optional filter query
 * parameter. Any exception from the task is left to propagate.
 */
package com.ca.cdd.plugins.ansible.controllers;

import com.ca.cdd.plugins.ansible.tasks.dynamic.DynamicListTask;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("api/dynamic-values")
public class DynamicValuesController {

    @POST
    @Path("availableJobTemplates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput availableJobs(DynamicValuesInput dynamicValuesInput, @DefaultValue("") @QueryParam("filter") String filter) throws Exception {
        DynamicListTask availableJobs = new DynamicListTask();
        return availableJobs.getAvailableJobTemplates(dynamicValuesInput.getEndPointProperties(), filter);
    }

    @POST
    @Path("workflow-template")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput getWorkflowTemplates(DynamicValuesInput dynamicValuesInput, @DefaultValue("") @QueryParam("filter") String filter) throws Exception {
        DynamicListTask dynamicValues = new DynamicListTask();
        return dynamicValues.getWorkflowTemplates(dynamicValuesInput.getEndPointProperties(), filter);
    }

    @POST
    @Path("credential")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicValuesOutput credential(DynamicValuesInput dynamicValuesInput, @DefaultValue("") @QueryParam("filter") String filter) throws Exception {
        DynamicListTask dynamicValues = new DynamicListTask();
        return dynamicValues.getCredentials(dynamicValuesInput.getEndPointProperties(), filter);
    }
}

/*
 * Exposes one POST endpoint, api/connectivity-test/connect, that takes JSON connectivity input and
 * returns the result of a connectivity check on its endpoint properties.
 */
package com.ca.cdd.plugins.ansible.controllers;

import com.ca.cdd.plugins.ansible.tasks.connectivity.ConnectivityTask;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("api/connectivity-test")
public class ConnectivityController {

    @POST
    @Path("connect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ConnectivityResult connect(ConnectivityInput connectivityInput) {
        // A new ConnectivityTask is built for each request, and only the endpoint properties of
        // the input are passed on.
        return new ConnectivityTask().getConnectivityResult(connectivityInput.getEndPointProperties());
    }
}

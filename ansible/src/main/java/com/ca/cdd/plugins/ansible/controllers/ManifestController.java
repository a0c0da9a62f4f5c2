/*
 * Serves the plugin manifest as JSON and the plugin logo as a PNG from the root path. The manifest
 * comes from a ManifestServiceImpl held per controller instance, and the logo is streamed from the
 * classpath resource. Failures in either are logged and rethrown as AnsibleException carrying the
 * original message.
 */
package com.ca.cdd.plugins.ansible.controllers;

import com.ca.cdd.plugins.ansible.config.services.ManifestService;
import com.ca.cdd.plugins.ansible.config.services.impl.ManifestServiceImpl;
import com.ca.cdd.plugins.ansible.exceptions.AnsibleException;
import com.ca.rp.plugins.dto.metadata.PluginMetaDataHolder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class ManifestController {

    private static Logger logger = LoggerFactory.getLogger(ManifestController.class);

    private ManifestService manifestService = new ManifestServiceImpl();

    @GET
    @Path("/manifest.json")
    @Produces(MediaType.APPLICATION_JSON)
    public PluginMetaDataHolder getManifest() {
        // Checked IOException and ParseException from the service are caught and wrapped here, so
        // callers see only the unchecked AnsibleException.
        try {
            return manifestService.getManifest();
        } catch (Exception ex) {
            logger.error("Error while retrieving manifest. {}", ex.getMessage(), ex);
            throw new AnsibleException(String.format("Error while retrieving manifest. Error Message: %s", ex.getMessage()));
        }
    }

    @GET
    @Path("/ansible_logo.png")
    @Produces("image/png")
    public Response getImage() throws Exception{
        try {
            // The resource stream is handed over as the response entity without being read in this
            // method.
            return Response.ok(this.getClass().getClassLoader().getResourceAsStream("ansible_logo.png")).build();
        } catch (Exception ex) {
            logger.error("Error while retrieving icon image. {}", ex.getMessage(), ex);
            throw new AnsibleException(String.format("Error while retrieving icon image. %s", ex.getMessage()));
        }
    }
}

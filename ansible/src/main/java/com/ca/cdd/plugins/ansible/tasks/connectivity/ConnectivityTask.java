/*
 * Checks that an endpoint can be reached by sending one GET to the base URL plus "/api/v2/me/"
 * with the endpoint properties. The outcome is returned as a ConnectivityResult instead of an
 * exception. Success means the request returned without throwing. Failures are logged and turned
 * into a false result, with a hint about the URL when the host cannot be resolved.
 */
package com.ca.cdd.plugins.ansible.tasks.connectivity;

import com.ca.cdd.plugins.ansible.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.net.UnknownHostException;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectivityTask {

	private static final Logger logger = LoggerFactory.getLogger(ConnectivityTask.class);

	public ConnectivityResult getConnectivityResult(Map<String, String> endpointProperties) {
		String baseUrl = endpointProperties.get("url");
		try {
			String path = getPathToConnectivityTest(baseUrl);
			// The response body is thrown away; reaching the next line is the whole success test.
			RestClientUtils.execGetRequest(endpointProperties, path);
			logger.info("Connectivity test successful.");
			return new ConnectivityResult(true, "Success");
		} catch (UnknownHostException ex) {
			logger.error("Connectivity test failure, error: {}", ex.getMessage(), ex);
			String msg = String.format("Failed to connect to %s please check the url", baseUrl);
			return new ConnectivityResult(false, msg);
		} catch (Exception e) {
			logger.error("Connectivity test failure, error: {}", e.getMessage(), e);
			return new ConnectivityResult(false, String.format("Failed to connect: %s", e.getMessage()));
		}
	}

	/**
	 * UriBuilder appends each segment and merges the slashes between them, so a base of "x" yields
	 * "x/api/v2/me/".
	 */
	private String getPathToConnectivityTest(String url) {
		return UriBuilder
				.fromPath(url)
				.path("/api/v2/").path("me/")
				.build()
				.toString();
	}
}

/*
 * Each call builds a fresh HttpClient for one request and sends it with an Authorization header
 * taken from the endpoint properties. Any status of 400 or more becomes an
 * AnsibleRequestException, and the client and response are closed after the handler has read the
 * body. The public exec methods differ only in method, body and how the body comes back: as a
 * RequestResponse with status and text, or passed with a target class into an
 * AnsibleTowerResponse. getClient and execGetRequestWithoutHandler are public too, for callers
 * that keep the response open and close it themselves.
 */
package com.ca.cdd.plugins.ansible.utils;

import com.ca.cdd.plugins.ansible.exceptions.AnsibleRequestException;
import com.ca.cdd.plugins.ansible.model.RequestResponse;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTowerResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the plug-in's requests to Ansible Tower, authenticated with the endpoint's credentials (the secondary
 * ones when the run is on the secondary Tower) and through the endpoint's proxy.
 */
public final class RestClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(RestClientUtils.class);

    private RestClientUtils() {
    }

    /**
     * GET without extra headers; the result holds the status, which is below 400 here since higher
     * ones throw, and the body text.
     */
    public static RequestResponse execGetRequest(Map<String, String> endpointProperties, String url) throws IOException, URISyntaxException {
        return execute(endpointProperties, getRequestGet(url, null), RestClientUtils::toRequestResponse);
    }

    public static <T> AnsibleTowerResponse<T> execGetRequestWithHandler(String url, Class<T> type, Map<String, String> endpointProperties)
            throws IOException, URISyntaxException {
        return execute(endpointProperties, getRequestGet(url, null), response -> new AnsibleTowerResponse<>(readBody(response), type));
    }

    /**
     * POST whose body is the given entity; a null entity sends a POST with no body.
     */
    public static <T> AnsibleTowerResponse<T> execPostRequestWithHandler(String url, HttpEntity entity, Class<T> type,
            Map<String, String> endpointProperties) throws IOException, URISyntaxException {
        HttpPost request = new HttpPost(new URI(url));
        request.setEntity(entity);
        return execute(endpointProperties, request, response -> new AnsibleTowerResponse<>(readBody(response), type));
    }

    /**
     * POST with no entity at all.
     */
    public static RequestResponse execPostRequest(String url, Map<String, String> endpointProperties) throws IOException, URISyntaxException {
        return execute(endpointProperties, new HttpPost(new URI(url)), RestClientUtils::toRequestResponse);
    }

    /**
     * Headers may be null; setHeader replaces an earlier header of the same name rather than
     * adding a second one.
     */
    public static HttpRequestBase getRequestGet(String url, Map<String, String> headers) throws URISyntaxException {
        HttpGet request = new HttpGet(new URI(url));
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        return request;
    }

    /**
     * Validates the endpoint, and builds a client that goes through the endpoint's proxy where one is set.
     */
    public static CloseableHttpClient getClient(Map<String, String> endpointProperties, HttpRequestBase request) {
        // AnsibleUtils checks the endpoint and proxy settings before a client is built.
        AnsibleUtils.validateEndpointProperties(endpointProperties);
        String proxyUrl = endpointProperties.get("proxyUrl");
        String proxyUsername = endpointProperties.get("proxyUsername");
        String proxyPassword = endpointProperties.get("proxyPassword");
        AnsibleUtils.validateProxyProperties(proxyUrl, proxyUsername, proxyPassword);

        HttpClientBuilder builder = HttpClientBuilder.create();
        // The proxy goes into the request's config, not the client's, and replaces any config the
        // request had; an empty or missing proxyUrl means a direct connection. HttpHost.create
        // reads scheme, host and port from proxyUrl.
        if (StringUtils.isNotEmpty(proxyUrl)) {
            HttpHost proxy = HttpHost.create(proxyUrl);
            logger.debug("Using proxy [{}]", proxy);
            request.setConfig(RequestConfig.custom().setProxy(proxy).build());
            // Proxy credentials are only set when a proxy username is given, and AuthScope(proxy)
            // limits them to that proxy's host and port, so they are not offered to Tower.
            if (StringUtils.isNotEmpty(proxyUsername)) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder.build();
    }

    /**
     * Sends the request, authenticated, and returns the response for the caller to read and close.
     */
    public static CloseableHttpResponse execGetRequestWithoutHandler(CloseableHttpClient client, Map<String, String> endpointProperties, String url,
            HttpRequestBase request) throws IOException {
        // Any value other than BEARER, in any letter case, and also a missing value, falls through
        // to Basic.
        String authenticationMethod = AnsibleUtils.getEndpointProperty(endpointProperties, "authenticationMethod");
        if (AuthenticationMethod.BEARER.name().equalsIgnoreCase(authenticationMethod)) {
            request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + AnsibleUtils.getEndpointProperty(endpointProperties, "apiToken"));
        } else {
            // Basic example: username admin and password password give the Base64 of the UTF-8
            // bytes of admin:password.
            String credentials = AnsibleUtils.getEndpointProperty(endpointProperties, "username") + ":"
                    + AnsibleUtils.getEndpointProperty(endpointProperties, "password");
            request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        logger.debug("Sending [{}] request to [{}]", request.getMethod(), url);
        // Despite the method's name, whatever method the request was built with is sent.
        CloseableHttpResponse response = client.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 4xx and 5xx throw. A 401 with reason Unauthorized and a JSON body becomes the
        // message Ansible Tower answered with status [401]: Unauthorized followed by the body.
        if (statusCode >= 400) {
            throw new AnsibleRequestException(String.format("%s %s", response.getStatusLine().getReasonPhrase(), readBody(response)), statusCode);
        }
        return response;
    }

    /**
     * Resources close in reverse order, response then client, once the handler returns, so the
     * handler must read all it needs before returning; if the send or the handler throws, whatever
     * was opened is still closed.
     */
    private static <T> T execute(Map<String, String> endpointProperties, HttpRequestBase request, ResponseHandler<T> handler) throws IOException {
        try (CloseableHttpClient client = getClient(endpointProperties, request);
             CloseableHttpResponse response = execGetRequestWithoutHandler(client, endpointProperties, request.getURI().toString(), request)) {
            return handler.handleResponse(response);
        }
    }

    private static RequestResponse toRequestResponse(HttpResponse response) throws IOException {
        return new RequestResponse(response.getStatusLine().getStatusCode(), readBody(response));
    }

    private static String readBody(HttpResponse response) throws IOException {
        // A response without an entity reads as an empty string; UTF-8 is used when the response
        // names no charset.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
}

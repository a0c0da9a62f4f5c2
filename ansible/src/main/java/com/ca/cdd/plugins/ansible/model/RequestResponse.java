package com.ca.cdd.plugins.ansible.model;

/**
 * Ansible Tower's answer to a request: its status code and body.
 */
public class RequestResponse {

    /**
     * Immutable. The body is kept whatever the status, so callers check the code before trusting
     * the body.
     */
    private final int responseCode;
    private final String responseBody;

    public RequestResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}

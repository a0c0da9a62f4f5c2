/*
 * Parses a JSON string into the requested type in the constructor and keeps the raw text next to
 * the result. The single static ObjectMapper is shared by all instances. Malformed JSON makes the
 * constructor throw IOException, so no half-built response exists.
 */
package com.ca.cdd.plugins.ansible.model.templatesDto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class AnsibleTowerResponse<T> {

    private T response;
    private String responseAsText;
    private static ObjectMapper mapper = new ObjectMapper();

    public AnsibleTowerResponse(String jsonString, Class<T> tClass) throws IOException {
        this.response = mapper.readValue(jsonString, tClass);
        this.responseAsText = jsonString;
    }

    public T getResponse() {
        return response;
    }

    public String getResponseAsText() {
        return responseAsText;
    }
}

package com.ca.cdd.plugins.ansible.model.templatesDto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class AnsibleTowerResponse<T> {

    private T job;
    private String responseAsText;
    private static ObjectMapper mapper = new ObjectMapper();

    public AnsibleTowerResponse(String jsonString, Class<T> tClass) throws IOException {
        this.job = mapper.readValue(jsonString, tClass);
        this.responseAsText = jsonString;
    }

    public T getResponse() {
        return job;
    }

    public String getResponseAsText() {
        return responseAsText;
    }
}

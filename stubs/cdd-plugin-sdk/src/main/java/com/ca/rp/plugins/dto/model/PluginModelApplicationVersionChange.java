// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version of an application that a deployment brings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginModelApplicationVersionChange {

    @JsonProperty
    private String application;

    @JsonProperty
    private String applicationVersion;

    public String getApplication() {
        return application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}

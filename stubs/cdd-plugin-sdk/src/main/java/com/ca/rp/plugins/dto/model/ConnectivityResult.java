// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectivityResult {

    @JsonProperty
    private final boolean success;

    @JsonProperty
    private final String message;

    public ConnectivityResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}

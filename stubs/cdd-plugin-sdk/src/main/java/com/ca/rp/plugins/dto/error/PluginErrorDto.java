// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.error;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a plug-in's error answer.
 */
public class PluginErrorDto {

    @JsonProperty
    private final ErrorCode errorCode;

    @JsonProperty
    private final String message;

    public PluginErrorDto(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}

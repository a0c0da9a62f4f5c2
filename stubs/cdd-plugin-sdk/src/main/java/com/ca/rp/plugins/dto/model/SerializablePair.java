// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One value of a dynamic list: the key that CDD stores and the value that it shows.
 */
public class SerializablePair implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private final String key;

    @JsonProperty
    private final String value;

    public SerializablePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

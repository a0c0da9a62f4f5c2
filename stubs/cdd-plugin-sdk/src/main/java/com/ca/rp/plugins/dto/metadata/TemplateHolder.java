// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common base of the manifest's holders: the properties that a holder doesn't model are kept here,
 * so that they come back out of the manifest unchanged.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateHolder {

    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }
}

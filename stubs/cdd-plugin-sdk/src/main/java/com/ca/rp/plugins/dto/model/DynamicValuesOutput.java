// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DynamicValuesOutput {

    @JsonProperty
    private List<SerializablePair> values;

    @JsonProperty
    private int numOfResults;

    public DynamicValuesOutput() {
    }

    public DynamicValuesOutput(List<SerializablePair> values, int numOfResults) {
        this.values = values;
        this.numOfResults = numOfResults;
    }

    public List<SerializablePair> getValues() {
        return values;
    }

    public void setValues(List<SerializablePair> values) {
        this.values = values;
    }

    public void setNumOfResults(int numOfResults) {
        this.numOfResults = numOfResults;
    }
}

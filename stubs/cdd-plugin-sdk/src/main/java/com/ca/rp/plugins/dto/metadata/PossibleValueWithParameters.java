// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import java.util.List;

/**
 * A possible value that brings parameters of its own when it is chosen.
 */
public class PossibleValueWithParameters extends PossibleValue {

    private List<ParameterHolder> parameters;

    public List<ParameterHolder> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterHolder> parameters) {
        this.parameters = parameters;
    }
}

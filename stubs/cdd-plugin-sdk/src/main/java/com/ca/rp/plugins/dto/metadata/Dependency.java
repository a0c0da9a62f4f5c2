// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import java.util.List;

/**
 * A parameter is shown only when the parameter that it names holds one of the possible values.
 */
public class Dependency extends TemplateHolder {

    private String name;
    private List<PossibleValue> possibleValues;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PossibleValue> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<PossibleValue> possibleValues) {
        this.possibleValues = possibleValues;
    }
}

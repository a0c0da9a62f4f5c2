// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import java.util.List;

public class TestSourceServiceTemplateHolder extends PluginServiceTemplateHolder {

    private List<ParameterHolder> importParameters;
    private List<ParameterHolder> executionParameters;

    public List<ParameterHolder> getImportParameters() {
        return importParameters;
    }

    public void setImportParameters(List<ParameterHolder> importParameters) {
        this.importParameters = importParameters;
    }

    public List<ParameterHolder> getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(List<ParameterHolder> executionParameters) {
        this.executionParameters = executionParameters;
    }
}

// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import java.util.List;

public class PluginEndpointTemplateHolder extends TemplateHolder {

    private List<ParameterHolder> parameters;
    private String serviceType;

    public List<ParameterHolder> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterHolder> parameters) {
        this.parameters = parameters;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}

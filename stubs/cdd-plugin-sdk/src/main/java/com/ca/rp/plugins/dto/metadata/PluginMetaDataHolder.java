// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import java.util.List;

/**
 * The plug-in's manifest.
 */
public class PluginMetaDataHolder extends TemplateHolder {

    private List<PluginServiceTemplateHolder> services;
    private PluginEndpointTemplateHolder endpointTemplate;

    public List<PluginServiceTemplateHolder> getServices() {
        return services;
    }

    public void setServices(List<PluginServiceTemplateHolder> services) {
        this.services = services;
    }

    public PluginEndpointTemplateHolder getEndpointTemplate() {
        return endpointTemplate;
    }

    public void setEndpointTemplate(PluginEndpointTemplateHolder endpointTemplate) {
        this.endpointTemplate = endpointTemplate;
    }
}

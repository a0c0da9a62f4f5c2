// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.metadata;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A service of the manifest; its class is picked by its serviceType.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "serviceType",
        visible = true, defaultImpl = PluginServiceTemplateHolder.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = TaskServiceTemplateHolder.class, name = "task"),
        @JsonSubTypes.Type(value = TestSourceServiceTemplateHolder.class, name = "test_source")})
public class PluginServiceTemplateHolder extends TemplateHolder {

    private String uniqueId;
    private String name;
    private String url;
    private String serviceType;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}

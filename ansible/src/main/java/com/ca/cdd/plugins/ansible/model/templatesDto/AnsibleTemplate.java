package com.ca.cdd.plugins.ansible.model.templatesDto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An item of Ansible Tower's lists of templates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnsibleTemplate {

    /**
     * Integer rather than int, so a missing id stays null.
     */
    @JsonProperty(value = "id")
    private Integer id;

    @JsonProperty(value = "name")
    private String name;

    /**
     * A null id gives null, not the text "null".
     */
    public String getId() {
        return Objects.toString(id, null);
    }

    public String getName() {
        return name;
    }

    /**
     * The key and the value of a dynamic list: both the name, since the task properties take names.
     */
    public Pair<String, String> getFieldAndValue() {
        // Both halves of the pair are the item's name.
        return Pair.of(name, name);
    }
}

/*
 * Plain holder for one profile parameter, every field kept as the raw string of its property and
 * set one at a time from the last part of a settings key.
 */
package com.ca.cdd.plugins.shared.profiles;

/**
 * A parameter that a profile adds; for an output parameter, metadata is the JSONPath of its value in the response.
 */
public class ProfileParameter {

    private String name;
    private String displayName;
    private String description;
    private String defaultValue;
    /**
     * Kept as text, so a value such as true is not parsed to a boolean here.
     */
    private String isOptional;
    private String type;
    private String metadata;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getIsOptional() {
        return isOptional;
    }

    public String getType() {
        return type;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Sets the field named in snake case; false for an unknown field.
     */
    boolean handleProperty(String field, String value) {
        // A repeated key overwrites the earlier value. An unknown field returns false, so Profile
        // raises ManifestException for the whole key; the parameter object was already created by
        // getOrCreate and stays in its map.
        switch (field) {
            case "name":
                name = value;
                break;
            case "display_name":
                displayName = value;
                break;
            case "description":
                description = value;
                break;
            case "default_value":
                defaultValue = value;
                break;
            case "is_optional":
                isOptional = value;
                break;
            case "type":
                type = value;
                break;
            case "metadata":
                metadata = value;
                break;
            default:
                return false;
        }
        return true;
    }
}

/*
 * Static checks that raise PluginMissingInputException for a key whose value is null, empty or
 * whitespace only.
 */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class PropertiesValidator {

    private PropertiesValidator() {
    }

    /**
     * Raises PluginMissingInputException where the property is missing or blank.
     */
    public static void validateMissingProperty(Map<String, String> properties, String key) {
        if (StringUtils.isBlank(properties.get(key))) {
            throw new PluginMissingInputException(key);
        }
    }

    public static void validateMissingProperties(Map<String, String> properties, String[] keys) {
        // Keys are checked in array order and the first missing one stops the loop, so the
        // exception names only that key.
        for (String key : keys) {
            validateMissingProperty(properties, key);
        }
    }
}

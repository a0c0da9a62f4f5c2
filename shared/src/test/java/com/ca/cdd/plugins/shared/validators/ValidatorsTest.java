/*
 * Tests both validators on one map: valid values pass quietly, a blank value counts as missing and
 * a URL without a scheme is invalid, each checked by its exception message.
 */
package com.ca.cdd.plugins.shared.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValidatorsTest {

    @Test
    public void blankPropertyIsMissingAndMalformedUrlIsInvalid() {
        Map<String, String> properties = new HashMap<>();
        properties.put("url", "http://localhost:8052");
        // A single space is blank, so it counts as missing just like an absent key.
        properties.put("username", " ");
        PropertiesValidator.validateMissingProperty(properties, "url");
        URLValidator.validateURL("url", properties.get("url"));

        PluginMissingInputException missing = assertThrows(PluginMissingInputException.class,
                () -> PropertiesValidator.validateMissingProperties(properties, new String[] {"url", "username"}));
        assertEquals("Property [username] is missing.", missing.getMessage());
        PluginInvalidInputException invalid = assertThrows(PluginInvalidInputException.class, () -> URLValidator.validateURL("url", "localhost:8052"));
        assertEquals("Property [url] got invalid value [localhost:8052]. Reason: the value is not a valid URL", invalid.getMessage());
    }
}

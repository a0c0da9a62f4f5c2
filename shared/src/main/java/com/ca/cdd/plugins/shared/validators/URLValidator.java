/*
 * Static check that a string parses both as a URL and as a URI, raising
 * PluginInvalidInputException otherwise.
 */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLValidator {

    private URLValidator() {
    }

    /**
     * Raises PluginInvalidInputException where the url is malformed.
     */
    public static void validateURL(String name, String url) {
        try {
            // A value without a scheme, such as localhost:8052, fails here.
            new URL(url).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new PluginInvalidInputException(name, url, PluginInvalidInputException.InvalidationReason.MALFORMED_URL);
        }
    }
}

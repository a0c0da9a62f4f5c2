/*
 * Unchecked exception whose message names the missing property, as in Property [url] is missing.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingInputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginMissingInputException(String property) {
        super(String.format("Property [%s] is missing.", property));
    }
}

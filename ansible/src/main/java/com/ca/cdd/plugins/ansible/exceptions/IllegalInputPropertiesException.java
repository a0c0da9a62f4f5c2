/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package com.ca.cdd.plugins.ansible.exceptions;

public class IllegalInputPropertiesException extends Exception {

    public IllegalInputPropertiesException(String message) {
        super(message);
    }
}

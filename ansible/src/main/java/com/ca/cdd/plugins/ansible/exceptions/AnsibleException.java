/*
 * Unchecked plugin error, built from a message, a message and cause, or a property, value and
 * reason.
 */
package com.ca.cdd.plugins.ansible.exceptions;

public class AnsibleException extends RuntimeException {

    private static final long serialVersionUID = -8355816693764400648L;

    public AnsibleException(String message) {
        super(message);
    }

    public AnsibleException(String property, String value, String reason) {
        // For example, ("port", "abc", "not a number") gives "Property [port] got invalid value
        // [abc]. Reason: not a number".
        this(String.format("Property [%s] got invalid value [%s]. Reason: %s", property, value, reason));
    }

    public AnsibleException(String message, Throwable cause){
        super(message, cause);
    }
}

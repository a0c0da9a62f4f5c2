/*
 * Unchecked exception carrying only a message.
 */
package com.ca.cdd.plugins.ansible.exceptions;

public class AnsibleJobLogException extends RuntimeException {
    public AnsibleJobLogException(String message) {
        super(message);
    }
}

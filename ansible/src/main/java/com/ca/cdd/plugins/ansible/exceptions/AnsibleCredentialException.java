/*
 * Unchecked exception carrying only a message.
 */
package com.ca.cdd.plugins.ansible.exceptions;

public class AnsibleCredentialException extends RuntimeException {

    public AnsibleCredentialException(String message) {
        super(message);
    }
}

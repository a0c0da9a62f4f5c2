package com.ca.cdd.plugins.ansible.exceptions;

/**
 * Raised when Ansible Tower answers a request with an error status.
 */
public class AnsibleRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * For status 404 and message "Not found", the message is "Ansible Tower answered with status
     * [404]: Not found".
     */
    public AnsibleRequestException(String message, int statusCode) {
        super(String.format("Ansible Tower answered with status [%d]: %s", statusCode, message));
    }
}

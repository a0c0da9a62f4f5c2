/*
 * Only BEARER is matched by name, case-insensitively; any other value means Basic.
 */
package com.ca.cdd.plugins.ansible.utils;

public enum AuthenticationMethod {
    BASIC,
    BEARER
}

package com.ca.cdd.plugins.ansible.utils;

/**
 * Holds constants only. The private constructor blocks instances.
 */
public final class AnsibleConstants {

    /**
     * Seconds that CDD waits before it asks again for a running task.
     */
    public static final int POLLING_INTERVAL = 10;

    private AnsibleConstants() {
    }
}

/*
 * Singleton that reads keys from the properties object last set in BasePropertiesHolder, so each
 * call sees the latest reload.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;

/**
 * Reads the latest settings properties.
 */
public final class PropertyUtils {

    private static final PropertyUtils instance = new PropertyUtils();

    private PropertyUtils() {
    }

    public static PropertyUtils getInstance() {
        return instance;
    }

    public String getProperty(String key) {
        // Null when the key is absent.
        return BasePropertiesHolder.getInstance().getProperties().getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return BasePropertiesHolder.getInstance().getProperties().getProperty(key, defaultValue);
    }
}

package com.ca.cdd.plugins.shared.properties;

import java.util.Properties;

/**
 * Takes the settings properties at start and at each change of the file; null where the file is missing.
 */
public interface PropertiesChangeHandler {

    void handleChange(Properties properties);

    /**
     * Asked before every handleChange; false skips this handler for that set.
     */
    boolean shouldHandle(Properties properties);
}

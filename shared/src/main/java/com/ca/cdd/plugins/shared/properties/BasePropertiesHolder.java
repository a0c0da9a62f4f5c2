/*
 * Singleton handler that accepts every change and swaps in the new Properties object, so readers
 * get whichever object was set last.
 */
package com.ca.cdd.plugins.shared.properties;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest settings properties. It is a singleton.
 */
public class BasePropertiesHolder implements PropertiesChangeHandler {

    private static final Logger logger = LoggerFactory.getLogger(BasePropertiesHolder.class);

    private static final BasePropertiesHolder instance = new BasePropertiesHolder();

    /**
     * Volatile so readers on other threads see the latest object; it starts empty and null is
     * never stored, so getProperties never returns null.
     */
    private volatile Properties properties = new Properties();

    public static BasePropertiesHolder getInstance() {
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public void handleChange(Properties properties) {
        // Null means the file is missing or unreadable, so the last loaded properties are kept
        // rather than cleared.
        if (properties == null) {
            logger.debug("Change in properties detected but not reloaded due to missing file.");
            return;
        }
        this.properties = properties;
        logger.info("[{}] settings properties loaded.", properties.size());
    }

    @Override
    public boolean shouldHandle(Properties properties) {
        return true;
    }
}

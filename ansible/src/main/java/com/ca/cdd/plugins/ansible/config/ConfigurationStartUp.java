/*
 * Registers the shared settings and profile holders for change notification when the web
 * application starts, then starts the change detector. contextInitialized fixes the order:
 * properties, then profiles, then the detector.
 */
package com.ca.cdd.plugins.ansible.config;

import com.ca.cdd.plugins.shared.profiles.ProfilesHolder;
import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;
import com.ca.cdd.plugins.shared.properties.PropertiesChangeDetector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationStartUp implements ServletContextListener {

    private static Logger logger = LoggerFactory.getLogger(ConfigurationStartUp.class);

    public void contextInitialized(ServletContextEvent sce) {
        logger.info("Starting context initialization");
        loadProperties();
        loadProfiles();
        // Called only after both holders have been added as handlers, so each is registered by the
        // time detection is started.
        PropertiesChangeDetector.init();
        logger.info("Finished context initialization");
    }

    public void loadProfiles() {
        logger.info("- Start loading profiles");
        ProfilesHolder profilesHolder = ProfilesHolder.getInstance();
        // The profile key is set on the shared singleton before that singleton is registered as a
        // handler.
        profilesHolder.setProfileKey("ansibletower");
        PropertiesChangeDetector.addHandler(profilesHolder);
        logger.info("- Finished loading profiles");
    }

    public void loadProperties() {
        logger.info("- Start loading settings properties");
        // The handler registered here is the same singleton that other code gets from getInstance.
        BasePropertiesHolder propertiesHolder = BasePropertiesHolder.getInstance();
        PropertiesChangeDetector.addHandler(propertiesHolder);
        logger.info("- Finished loading settings properties");
    }

    public void contextDestroyed(ServletContextEvent sce) {
        //leave implementation as blank
    }
}

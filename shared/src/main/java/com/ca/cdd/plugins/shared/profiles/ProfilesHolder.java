/*
 * Keeps the current set of profiles for the process and rebuilds it whenever the properties source
 * reports a change. handleChange keeps only keys under the plugin's profile prefix, reads the
 * default profile directly and routes every other key to a profile chosen by the numeric index
 * after the prefix. The new set is built in a local object and assigned only after every key has
 * been read, so a failed load leaves the old set in place. setProfileKey must be called before any
 * change is handled.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.cdd.plugins.shared.properties.PropertiesChangeHandler;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder class for aggregation and making Profile data available to whole (aggregated) project.
 * It is a singleton.
 *
 */
public class ProfilesHolder implements PropertiesChangeHandler {

    private static final Logger logger = LoggerFactory.getLogger(ProfilesHolder.class);

    private static final ProfilesHolder instance = new ProfilesHolder();

    private Profiles profiles = new Profiles();

    private String profileKey;

    public Profiles getProfiles() {
        return profiles;
    }

    public void setProfileKey(String pluginName) {
        this.profileKey = String.format(ProfileConstants.PROFILE_KEY, pluginName);
    }

    public static ProfilesHolder getInstance() {
        return instance;
    }

    @Override
    public void handleChange(Properties properties) {

        if (properties == null) {
            logger.debug("Change in properties detected but not reloaded due to missing file.");
            return;
        }

        logger.info("Start loading profiles...");
        Profiles profiles = new Profiles();


        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            String key = (String) property.getKey();
            String value = (String) property.getValue();

            if (!key.startsWith(this.profileKey)) {
                continue;
            }

            // default profile
            if (key.equals(this.profileKey + ".default_profile")) {
                profiles.setDefaultProfile(value);
                continue;
            }

            Profile profile = getOrCreateProfile(key, profiles);
            profile.handleProperty(key, value, this.profileKey);

        }

        synchronized (Profiles.class) {
            this.profiles = profiles;
            logger.debug("Profiles reloaded due to change in properties.");
        }

        logger.info("[{}] Profiles loaded successfully.", null != this.profiles.getMap() ? this.profiles.getMap().size() : 0);

    }

    private Profile getOrCreateProfile(String key, Profiles profiles) {

        // For prefix cdd.plugins.demo.profiles and key cdd.plugins.demo.profiles.2.name, the
        // suffix is "2.name" and the index is "2".
        String suffix = key.substring(this.profileKey.length() + 1);
        String profileIndex = suffix.substring(0, suffix.indexOf("."));

        // A non-numeric index stops the whole reload with ManifestException, and the previously
        // loaded profiles stay in use.
        if (!StringUtils.isNumeric(profileIndex)) {
            String errorMsg = String.format("Invalid profile index found in settings properties: [%s]", profileIndex);
            logger.error(errorMsg);
            throw new ManifestException(errorMsg);
        }

        int index = Integer.parseInt(profileIndex);
        Profile profile = profiles.getProfileByIndex(index);
        if (profile == null) {
            profile = new Profile(index);
            profiles.addProfile(index, profile);
        }

        return profile;

    }

    @Override
    public boolean shouldHandle(Properties properties) {
        // Every change is accepted here, and filtering by key prefix happens inside handleChange.
        return true;
    }

}

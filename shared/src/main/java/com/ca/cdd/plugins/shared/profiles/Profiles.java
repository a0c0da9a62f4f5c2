/*
 * Parsed profiles keyed by index in a TreeMap, plus the default profile's name; getMap hands out
 * the live map, not a copy.
 */
package com.ca.cdd.plugins.shared.profiles;

import java.util.Map;
import java.util.TreeMap;

/**
 * The profiles of the settings properties, by their index, in index order.
 */
public class Profiles {

    private String defaultProfile;

    private final Map<Integer, Profile> map = new TreeMap<>();

    public String getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(String defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public Map<Integer, Profile> getMap() {
        return map;
    }

    public Profile getProfileByIndex(int index) {
        return map.get(index);
    }

    /**
     * Replaces any profile already stored at that index.
     */
    public void addProfile(int index, Profile profile) {
        map.put(index, profile);
    }

    public Profile getProfileByName(String name) {
        // A null name matches nothing; when two profiles share a name, the lowest index wins.
        return map.values().stream().filter(profile -> name != null && name.equals(profile.getName())).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return String.format("default profile: %s, profiles: %s", defaultProfile, map.values());
    }
}

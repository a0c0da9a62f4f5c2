/*
 * Shared strings for profile handling; selector parameters are named by a type plus PROFILE, such
 * as inputProfile.
 */
package com.ca.cdd.plugins.shared.profiles;

public class ProfileConstants {

    public static final String PROFILE = "Profile";

    /**
     * Filled in with a plugin name to give the prefix of every profile property key.
     */
    public static final String PROFILE_KEY = "cdd.plugins.%s.profiles";
    public static final String PROFILE_DESCRIPTION = "Select the %s profile.";

    public static final String INPUT = "input";
    public static final String OUTPUT = "output";
    public static final String IMPORT = "import";
    public static final String EXECUTION = "execution";
}

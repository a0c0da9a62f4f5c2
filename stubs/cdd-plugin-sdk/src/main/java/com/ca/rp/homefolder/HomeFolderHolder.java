// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.homefolder;

/**
 * The home folder that CDD gives its plug-ins (settings.properties, artifacts): here the system property
 * cdd.home.folder, or the working folder where it is not set.
 */
public final class HomeFolderHolder {

    public static final String HOME_FOLDER_PROPERTY = "cdd.home.folder";

    private HomeFolderHolder() {
    }

    public static String getHomeFolder() {
        return System.getProperty(HOME_FOLDER_PROPERTY, System.getProperty("user.dir"));
    }
}

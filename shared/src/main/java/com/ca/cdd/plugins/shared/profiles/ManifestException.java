package com.ca.cdd.plugins.shared.profiles;

/**
 * Raised when the profiles of the settings properties can't be read into the manifest.
 */
public class ManifestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the profile parsers throw it without declaring it.
     */
    public ManifestException(String message) {
        super(message);
    }
}

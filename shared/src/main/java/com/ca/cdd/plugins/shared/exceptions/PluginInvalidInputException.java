/*
 * Unchecked error for a property whose value fails a check, with a reason taken from a fixed set.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginInvalidInputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum InvalidationReason {
        VALUE_NOT_IN_ENUMERATION("the value is not one of the allowed values"),
        MALFORMED_URL("the value is not a valid URL");

        private final String description;

        InvalidationReason(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public PluginInvalidInputException(String property, String value, InvalidationReason reason) {
        // The reason prints its description, for example: Property [url] got invalid value [x].
        // Reason: the value is not a valid URL.
        super(String.format("Property [%s] got invalid value [%s]. Reason: %s", property, value, reason));
    }
}

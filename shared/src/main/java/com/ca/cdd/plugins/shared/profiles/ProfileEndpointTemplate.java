/*
 * Holds a profile's endpoint input parameters by numeric index, filled from the path after
 * endpoint_template and handed out as a new list in index order.
 */
package com.ca.cdd.plugins.shared.profiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The endpoint parameters that a profile adds.
 */
public class ProfileEndpointTemplate {

    private final Map<Integer, ProfileParameter> endpointInputParameters = new TreeMap<>();

    public List<ProfileParameter> getEndpointInputParameters() {
        return new ArrayList<>(endpointInputParameters.values());
    }

    /**
     * Files {@code endpoint_input_parameters.<index>.<field>}; false for any other path.
     */
    boolean handleProperty(String[] path, String value) {
        // Exactly three parts are needed: list name, index and field, as in
        // [endpoint_input_parameters, 1, display_name].
        return path.length == 3 && "endpoint_input_parameters".equals(path[0])
                && Profile.getOrCreate(endpointInputParameters, path[1], ProfileParameter::new).handleProperty(path[2], value);
    }
}

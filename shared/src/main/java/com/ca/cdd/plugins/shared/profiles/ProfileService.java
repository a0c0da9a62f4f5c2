/*
 * Collects one service of a profile: its name and type from single-part paths, and up to four
 * numbered parameter lists, each a TreeMap made on first use under its list name. The getters copy
 * a list's values into a new ArrayList in index order, so a list never filed gives an empty list
 * and changes to the result do not reach the service. No settings key sets the url; only setUrl
 * does.
 */
package com.ca.cdd.plugins.shared.profiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A manifest service (by its uniqueId and type) and the parameters that a profile adds to it.
 */
public class ProfileService {

    private static final String TASK_INPUT_PARAMETERS = "task_input_parameters";
    private static final String TASK_OUTPUT_PARAMETERS = "task_output_parameters";
    private static final String IMPORT_PARAMETERS = "import_parameters";
    private static final String EXECUTION_PARAMETERS = "execution_parameters";
    /**
     * Only these four names are accepted as the first part of a three-part parameter path.
     */
    private static final List<String> PARAMETER_LISTS = Arrays.asList(TASK_INPUT_PARAMETERS, TASK_OUTPUT_PARAMETERS, IMPORT_PARAMETERS, EXECUTION_PARAMETERS);

    private String name;
    private String type;
    private String url;

    private final Map<String, Map<Integer, ProfileParameter>> parameterLists = new HashMap<>();

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ProfileParameter> getTaskInputParameters() {
        return getParameters(TASK_INPUT_PARAMETERS);
    }

    public List<ProfileParameter> getTaskOutputParameters() {
        return getParameters(TASK_OUTPUT_PARAMETERS);
    }

    public List<ProfileParameter> getImportParameters() {
        return getParameters(IMPORT_PARAMETERS);
    }

    public List<ProfileParameter> getExecutionParameters() {
        return getParameters(EXECUTION_PARAMETERS);
    }

    private List<ProfileParameter> getParameters(String list) {
        return new ArrayList<>(parameterLists.getOrDefault(list, Collections.emptyMap()).values());
    }

    /**
     * Files {@code name}, {@code type} or {@code <parameter list>.<index>.<field>}; false for any other path.
     */
    boolean handleProperty(String[] path, String value) {
        if (path.length == 1 && "name".equals(path[0])) {
            name = value;
        } else if (path.length == 1 && "type".equals(path[0])) {
            type = value;
        } else {
            // For [task_input_parameters, 10, display_name] the value lands in the task input map
            // at index 10; a list name outside PARAMETER_LISTS fails before computeIfAbsent, so no
            // empty list is left behind.
            return path.length == 3 && PARAMETER_LISTS.contains(path[0])
                    && Profile.getOrCreate(parameterLists.computeIfAbsent(path[0], list -> new TreeMap<>()), path[1], ProfileParameter::new)
                    .handleProperty(path[2], value);
        }
        return true;
    }
}

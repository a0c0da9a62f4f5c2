/*
 * Adds one profile's input parameters to either a task service template or the plugin endpoint
 * template, through two overloads that run the same steps on different lists. Each makes sure the
 * target list exists, finds or creates the input profile selector in it, and appends a possible
 * value named after the profile with that profile's parameters attached. Both overloads store the
 * selector in the same field, which after a call holds the selector used last.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.rp.plugins.dto.metadata.ParameterHolder;
import com.ca.rp.plugins.dto.metadata.PluginEndpointTemplateHolder;
import com.ca.rp.plugins.dto.metadata.TaskServiceTemplateHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputParameterHandler extends ParameterHandler {

    private static final Logger logger = LoggerFactory.getLogger(InputParameterHandler.class);

    private ParameterHolder inputParameterHolder;

    public void handle(TaskServiceTemplateHolder service, List<ProfileParameter> inputParameters, String defaultProfile, String profileName) {
        if (CollectionUtils.isEmpty(service.getInputParameters())) {
            service.setInputParameters(new ArrayList<ParameterHolder>());
        }
        logger.debug("Input Parameters found: {}", inputParameters.stream().map(p -> p.getDisplayName()).collect(Collectors.toList()));
        inputParameterHolder = getOrCreateParameterHolder(service.getInputParameters(), ProfileConstants.INPUT, defaultProfile);
        setPossibleValuesWithParameters(inputParameterHolder.getPossibleValues(), inputParameters, profileName);
    }

    public void handle(PluginEndpointTemplateHolder endpoint, List<ProfileParameter> profileEndpointInputParameters, String defaultProfile,
            String profileName) {
        // The endpoint template keeps its inputs in its general parameter list, so the
        // inputProfile selector sits among the endpoint's own parameters.
        if (CollectionUtils.isEmpty(endpoint.getParameters())) {
            endpoint.setParameters(new ArrayList<ParameterHolder>());
        }
        logger.debug("Endpoint Input Parameters found: {}",
                profileEndpointInputParameters.stream().map(p -> p.getDisplayName()).collect(Collectors.toList()));
        inputParameterHolder = getOrCreateParameterHolder(endpoint.getParameters(), ProfileConstants.INPUT, defaultProfile);
        setPossibleValuesWithParameters(inputParameterHolder.getPossibleValues(), profileEndpointInputParameters, profileName);
    }
}

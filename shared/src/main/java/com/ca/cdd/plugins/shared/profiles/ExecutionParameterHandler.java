/*
 * Adds one profile's execution parameters to a test-source service template. It makes sure the
 * service has an execution parameter list and finds or creates the shared execution profile
 * selector in that list. It then appends to the selector a possible value named after the profile
 * that carries the profile's parameters.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.rp.plugins.dto.metadata.ParameterHolder;
import com.ca.rp.plugins.dto.metadata.TestSourceServiceTemplateHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionParameterHandler extends ParameterHandler {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionParameterHandler.class);

    private ParameterHolder executionParameterHolder;

    public void handle(TestSourceServiceTemplateHolder service, List<ProfileParameter> executionParameters, String defaultProfile, String profileName) {
        // An empty list is replaced with a new one, just as a null one is, so the lookup below
        // always gets a list it can add to.
        if (CollectionUtils.isEmpty(service.getExecutionParameters())) {
            service.setExecutionParameters(new ArrayList<ParameterHolder>());
        }
        logger.debug("Execution Parameters found: {}", executionParameters.stream().map(p -> p.getDisplayName()).collect(Collectors.toList()));
        executionParameterHolder = getOrCreateParameterHolder(service.getExecutionParameters(), ProfileConstants.EXECUTION, defaultProfile);
        setPossibleValuesWithParameters(executionParameterHolder.getPossibleValues(), executionParameters, profileName);
    }

}

/*
 * Adds one profile's import parameters to a test-source service template, following the same steps
 * as the execution handler but on the import parameter list. The shared import profile selector is
 * found or created there, and the profile contributes one possible value holding its parameters.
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

public class ImportParameterHandler extends ParameterHandler {

    private static final Logger logger = LoggerFactory.getLogger(ImportParameterHandler.class);

    private ParameterHolder importParameterHolder;

    public void handle(TestSourceServiceTemplateHolder service, List<ProfileParameter> importParameters, String defaultProfile, String profileName) {
        if (CollectionUtils.isEmpty(service.getImportParameters())) {
            service.setImportParameters(new ArrayList<ParameterHolder>());
        }
        logger.debug("Import Parameters found: {}", importParameters.stream().map(p -> p.getDisplayName()).collect(Collectors.toList()));
        // Calls for different profiles all reach the same selector, whose uniqueId is
        // importProfile, and each call adds one possible value.
        importParameterHolder = getOrCreateParameterHolder(service.getImportParameters(), ProfileConstants.IMPORT, defaultProfile);
        setPossibleValuesWithParameters(importParameterHolder.getPossibleValues(), importParameters, profileName);
    }

}

/*
 * Adds one profile's output parameters to a task service template. Unlike the other handlers, the
 * profile selector it finds or creates sits in the input parameter list under uniqueId
 * outputProfile, and it gets a plain possible value with no nested parameters. The profile's
 * parameters instead become top-level output parameters. Each is suffixed with the profile name
 * and given a dependency on outputProfile that matches this profile.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.rp.plugins.dto.metadata.Dependency;
import com.ca.rp.plugins.dto.metadata.ParameterHolder;
import com.ca.rp.plugins.dto.metadata.PossibleValue;
import com.ca.rp.plugins.dto.metadata.TaskServiceTemplateHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputParameterHandler extends ParameterHandler {

    private static final Logger logger = LoggerFactory.getLogger(OutputParameterHandler.class);

    private ParameterHolder outputParameterHolder;

    public void handle(TaskServiceTemplateHolder service, List<ProfileParameter> outputParameters, String defaultProfile, String profileName) {
        if (CollectionUtils.isEmpty(service.getInputParameters())) {
            service.setInputParameters(new ArrayList<ParameterHolder>());
        }
        logger.debug("Output Parameters found: {}", outputParameters.stream().map(p -> p.getDisplayName()).collect(Collectors.toList()));
        // The selector is looked up in the input list, which is why the empty-list guard above
        // checks the input parameters, not the outputs.
        outputParameterHolder = getOrCreateParameterHolder(service.getInputParameters(), ProfileConstants.OUTPUT, defaultProfile);
        setPossibleValues(outputParameterHolder.getPossibleValues(), profileName);

        // Update outputParameters - add dependency
        service.setOutputParameters(getOutputParameters(service.getOutputParameters(), profileName, outputParameters));
    }

    private void setPossibleValues(List<PossibleValue> possibleValues, String profileName) {
        PossibleValue possibleValue = new PossibleValue();
        possibleValue.setValue(profileName);
        possibleValues.add(possibleValue);
    }

    /**
     * Appends to the manifest's existing output list, or to a new list when that one is null or
     * empty, and returns it so the caller can set it back on the service.
     */
    private List<ParameterHolder> getOutputParameters(List<ParameterHolder> manifestOutputParameters, String profileName, List<ProfileParameter> outputParameters) {

        if (CollectionUtils.isEmpty(manifestOutputParameters)) {
            manifestOutputParameters = new ArrayList<>();
        }
        for (ProfileParameter parameter : outputParameters) {
            ParameterHolder parameterHolder = new ParameterHolder();
            parameterHolder.setDisplayName(parameter.getDisplayName());
            String nameUniqueId = ManifestUtils.pickValue(parameter.getName(), parameter.getDisplayName());

            // Example: a blank name with display name "Build Id" under profile "qa" gives
            // "buildId-qa". A name already ending in "-qa" is kept as it is, so the suffix is not
            // doubled.
            if (StringUtils.isNoneBlank(nameUniqueId, profileName) && !nameUniqueId.endsWith("-" + profileName)) {
                nameUniqueId = nameUniqueId + "-" + profileName;
            }
            // The suffixed name is also written back to the profile parameter, so a later pass
            // over the same profile finds the suffix already present.
            parameter.setName(nameUniqueId);
            parameterHolder.setName(nameUniqueId);
            parameterHolder.setUniqueId(nameUniqueId);

            parameterHolder.setDescription(parameter.getDescription());
            setDependencyAttribute(parameterHolder, profileName);

            manifestOutputParameters.add(parameterHolder);

            logger.debug ("Output Parameter: [{}] added to Profile: [{}] with dependency attribute.", parameterHolder.getDisplayName(), profileName);
        }
        return manifestOutputParameters;
    }

    /**
     * The dependency ties the output parameter to the outputProfile selector and lists this
     * profile as the only value for which it applies.
     */
    private void setDependencyAttribute(ParameterHolder parameterHolder, String profileName) {
        Dependency dependency = new Dependency();
        dependency.setName("outputProfile");
        PossibleValue possibleValue = new PossibleValue();
        possibleValue.setValue(profileName);
        dependency.setPossibleValues(Arrays.asList(possibleValue));
        parameterHolder.setDependency(dependency);
    }

}

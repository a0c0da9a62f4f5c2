/*
 * Adds profile choices to manifest templates. A caller sets the profile name, the default profile,
 * the service type and either the profile service or the endpoint template, then calls handle. For
 * task services handle runs the input and output handlers, for test-source services the import and
 * execution handlers, and for the endpoint the input handler. The subclasses reuse the protected
 * helpers here: one finds or creates a per-type selector parameter, and another turns a profile's
 * parameters into a possible value that carries them.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.rp.plugins.dto.metadata.ParameterHolder;
import com.ca.rp.plugins.dto.metadata.PluginEndpointTemplateHolder;
import com.ca.rp.plugins.dto.metadata.PossibleValue;
import com.ca.rp.plugins.dto.metadata.PossibleValueWithParameters;
import com.ca.rp.plugins.dto.metadata.TaskServiceTemplateHolder;
import com.ca.rp.plugins.dto.metadata.TemplateHolder;
import com.ca.rp.plugins.dto.metadata.TestSourceServiceTemplateHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterHandler {

    private static final Logger logger = LoggerFactory.getLogger(ParameterHandler.class);

    /**
     * Compared case-insensitively against task, test_source and ENDPOINT; any other value makes
     * handle do nothing.
     */
    private String serviceType;
    /**
     * Read only for task and test-source services.
     */
    private ProfileService profileService;
    private String profileName;
    private String defaultProfile;
    /**
     * Read only for the ENDPOINT type, and it must be set before handle runs for that type.
     */
    private ProfileEndpointTemplate profileEndpointTemplate;

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setProfileService(ProfileService profileService) {
        this.profileService = profileService;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setDefaultProfile(String defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public void setProfileEndpointTemplate(ProfileEndpointTemplate profileEndpointTemplate) {
        this.profileEndpointTemplate = profileEndpointTemplate;
    }

    /**
     * Each branch casts the holder to the template class for its type, so the caller must pass a
     * holder that matches serviceType. Parameter lists that are null or empty in the profile are
     * skipped.
     */
    public void handle(TemplateHolder service) {

        if (serviceType.equalsIgnoreCase("task")) {

            TaskServiceTemplateHolder taskServiceTemplateHolder = (TaskServiceTemplateHolder) service;

            // Add input parameters
            List<ProfileParameter> inputParameters = profileService.getTaskInputParameters();
            if (CollectionUtils.isNotEmpty(inputParameters)) {
                // A new sub-handler is created for each call and receives the shared state as
                // arguments, because its own fields are not set.
                InputParameterHandler inputParameterHandler = new InputParameterHandler();
                inputParameterHandler.handle(taskServiceTemplateHolder, inputParameters, defaultProfile, profileName);
            }

            // Add output parameters
            List<ProfileParameter> outputParameters = profileService.getTaskOutputParameters();
            if (CollectionUtils.isNotEmpty(outputParameters)) {
                OutputParameterHandler outputParameterHandler = new OutputParameterHandler();
                outputParameterHandler.handle(taskServiceTemplateHolder, outputParameters, defaultProfile, profileName);
            }

        } else if (serviceType.equalsIgnoreCase("test_source")) {

            TestSourceServiceTemplateHolder testSourceServiceTemplateHolder = (TestSourceServiceTemplateHolder) service;

            // Add import parameters
            List<ProfileParameter> importParameters = profileService.getImportParameters();
            if (CollectionUtils.isNotEmpty(importParameters)) {
                ImportParameterHandler importParameterHandler = new ImportParameterHandler();
                importParameterHandler.handle(testSourceServiceTemplateHolder, importParameters, defaultProfile, profileName);
            }

            // Add execution parameters
            List<ProfileParameter> executionParameters = profileService.getExecutionParameters();
            if (CollectionUtils.isNotEmpty(executionParameters)) {
                ExecutionParameterHandler executionParameterHandler = new ExecutionParameterHandler();
                executionParameterHandler.handle(testSourceServiceTemplateHolder, executionParameters, defaultProfile, profileName);
            }

        } else if (serviceType.equalsIgnoreCase("ENDPOINT")) {

            PluginEndpointTemplateHolder pluginEndpointTemplateHolder = (PluginEndpointTemplateHolder) service;

            // Add endpoint input parameters
            List<ProfileParameter> profileEndpointInputParameters = profileEndpointTemplate.getEndpointInputParameters();

            if (CollectionUtils.isNotEmpty(profileEndpointInputParameters)) {
                InputParameterHandler inputParameterHandler = new InputParameterHandler();
                inputParameterHandler.handle(pluginEndpointTemplateHolder, profileEndpointInputParameters, defaultProfile, profileName);
            }

        }

    }

    /**
     * Scans for a holder whose uniqueId is the type plus Profile, so input gives inputProfile.
     * Returning the existing holder lets each profile handled later add its possible value to the
     * same selector. A new holder is created and appended to the list only when none exists.
     */
    protected ParameterHolder getOrCreateParameterHolder(List<ParameterHolder> parameters, String type, String defaultProfile) {
        for (ParameterHolder parameterHolder : parameters) {
            if (parameterHolder.getUniqueId().toString().equals(type + ProfileConstants.PROFILE))
                return parameterHolder;
        }
        ParameterHolder parameter = createProfileParameterHolder(type, defaultProfile);
        parameters.add(parameter);
        return parameter;
    }

    /**
     * For type output this yields name and uniqueId outputProfile, display name "Output Profile"
     * and description "Select the output profile.". It also sets the string type, the default
     * profile as default value and an empty list of possible values.
     */
    protected ParameterHolder createProfileParameterHolder(String type, String defaultProfile) {
        ParameterHolder parameterHolder = new ParameterHolder();
        parameterHolder.setDefaultValue(defaultProfile);
        parameterHolder.setDisplayName(StringUtils.capitalize(type) + " " + ProfileConstants.PROFILE);
        parameterHolder.setName(type + ProfileConstants.PROFILE);
        parameterHolder.setUniqueId(type + ProfileConstants.PROFILE);
        parameterHolder.setDescription(String.format(ProfileConstants.PROFILE_DESCRIPTION, type));
        parameterHolder.setType("string");
        parameterHolder.setIsOptional(markProfileParameterAsPerDefaultProfile(defaultProfile));
        parameterHolder.setPossibleValues(new ArrayList<>());
        logger.debug("[{}] parameter created.", parameterHolder.getDisplayName());
        return parameterHolder;
    }

    /**
     * Returns true, meaning optional, for a non-blank default profile, and false, meaning
     * mandatory, when it is null or blank.
     */
    private boolean markProfileParameterAsPerDefaultProfile(String defaultProfile) {
        if (StringUtils.isBlank(defaultProfile)) {
            logger.debug("Default profile is not configured, marking profile parameter as mandatory.");
            return Boolean.FALSE;
        }
        logger.debug("Default profile is configured, marking profile parameter as optional.");
        return Boolean.TRUE;
    }

    /**
     * This is common code for case of input/ output/ import/ execution.
     */
    protected void setPossibleValuesWithParameters(List<PossibleValue> possibleValues, List<ProfileParameter> parameters,
            String profileName) {

        // Builds one possible value named after the profile and hangs under it a new holder for
        // each profile parameter, so the profile's parameters go along with that choice.
        PossibleValueWithParameters possibleValue = new PossibleValueWithParameters();
        possibleValue.setValue(profileName);

        List<ParameterHolder> parameterHolders = new ArrayList<>(parameters.size());

        for (ProfileParameter parameter : parameters) {
            ParameterHolder parameterHolder = new ParameterHolder();

            parameterHolder.setDisplayName(parameter.getDisplayName());
            parameterHolder.setDescription(parameter.getDescription());
            String nameUniqueId = ManifestUtils.pickValue(parameter.getName(), parameter.getDisplayName());
            // Names get a "-" plus profile suffix unless it is already present. For example,
            // display name "Build Id" with no name under profile "qa" gives "buildId-qa", which
            // keeps names distinct across profiles.
            if (StringUtils.isNoneBlank(nameUniqueId, profileName) && !nameUniqueId.endsWith("-" + profileName)) {
                nameUniqueId = nameUniqueId + "-" + profileName;
            }
            parameterHolder.setName(nameUniqueId);
            parameterHolder.setUniqueId(nameUniqueId);
            parameterHolder.setDefaultValue(parameter.getDefaultValue());
            // parseBoolean yields true only for "true" in any letter case, so null or any other
            // text makes the parameter mandatory.
            parameterHolder.setIsOptional(Boolean.parseBoolean(parameter.getIsOptional()));
            parameterHolder.setType(parameter.getType());

            parameterHolders.add(parameterHolder);

            logger.debug("Parameter: [{}] added to Profile: [{}].", parameterHolder.getDisplayName(), profileName);
        }
        possibleValue.setParameters(parameterHolders);
        // The caller's list is the selector's own list, so it grows by one possible value for each
        // profile handled.
        possibleValues.add(possibleValue);
    }

}

/*
 * Rewrites a plugin manifest in place so that each configured profile appears as a selectable
 * choice on matching services and on the endpoint template. updateManifest reads the current
 * profiles from the singleton holder and pairs each profile's services with manifest services by
 * uniqueId and type. Each match is fed through one reused ParameterHandler, whose setters must be
 * called before each handle call. The two string helpers derive parameter names, with pickValue
 * falling back to a camel-cased display name when no name is given.
 */
package com.ca.cdd.plugins.shared.profiles;

import com.ca.rp.plugins.dto.metadata.PluginEndpointTemplateHolder;
import com.ca.rp.plugins.dto.metadata.PluginMetaDataHolder;
import com.ca.rp.plugins.dto.metadata.PluginServiceTemplateHolder;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to update the manifest on the basis of profiles.
 *
 */
public class ManifestUtils {

    private static final Logger logger = LoggerFactory.getLogger(ManifestUtils.class);

    /**
     * Parse metadata and update metadata object with profile name appended to uniqueId and name and add an additional parameter
     * <type>Profile, holding possible values
     *
     * @param manifest object holding the raw manifest.json file
     */
    public static void updateManifest(PluginMetaDataHolder manifest) {

        Profiles profiles = ProfilesHolder.getInstance().getProfiles();

        // Don't process further if there are no profiles.
        if (null == profiles) {
            logger.debug("No profiles found!");
            return;
        }
        logger.debug("Profiles captured: [{}]", profiles);

        logger.debug("Manifest services: {}", manifest.getServices().stream().map(a -> a.getName() + " (" + a.getServiceType() + ")").collect(Collectors.toList()));

        List<PluginServiceTemplateHolder> services = manifest.getServices();
        PluginEndpointTemplateHolder endpointTemplateHolder = manifest.getEndpointTemplate();
        // One handler is shared by every profile and service. Its state is overwritten before each
        // handle call, and only the default profile is set once.
        ParameterHandler parameterHandler = new ParameterHandler();
        parameterHandler.setDefaultProfile(profiles.getDefaultProfile());



        for (Profile profile : profiles.getMap().values()) {

            // profile endpoint template properties
            ProfileEndpointTemplate profileEndpointTemplate = profile.getEndpointTemplate();

            for (PluginServiceTemplateHolder service : services) {

                String serviceType = service.getServiceType();

                // Looks up the profile's service by the manifest service's uniqueId and type. When
                // none is found, this service gets nothing from this profile.
                ProfileService profileService = profile.getServiceByNameAndType((String) service.getUniqueId(), serviceType);
                if (null == profileService) {
                    continue;
                }

                logger.debug("Profile Service match found: [{}] ({})", profileService.getName(), profileService.getType());

                profileService.setUrl(service.getUrl());

                parameterHandler.setProfileName(profile.getName());
                parameterHandler.setProfileService(profileService);
                parameterHandler.setServiceType(serviceType);

                // Add input/output/execution/import parameters
                parameterHandler.handle(service);
            }

            // Add endpoint parameters
            if (null != profileEndpointTemplate) {
                parameterHandler.setProfileName(profile.getName());
                parameterHandler.setProfileEndpointTemplate(profileEndpointTemplate);
                // The handler dispatches on this type, so endpoint parameters are added only when
                // the endpoint template reports the type ENDPOINT, ignoring case.
                parameterHandler.setServiceType(endpointTemplateHolder.getServiceType());
                parameterHandler.handle(endpointTemplateHolder);
            }
        }
    }

    /**
     * Returns value when it has non-whitespace text and otherwise derives a name from displayName.
     * For example, a blank value with display name "Build Id" gives "buildId", while a blank
     * display name as well gives null.
     */
    public static String pickValue(String value, String displayName) {
        return StringUtils.isNotBlank(value) ? value : toCamelCase(displayName, ' ');
    }

    /**
     * Drops each delimiter, upper-cases the character after it and lower-cases every other
     * character, so "API Key" with a space delimiter becomes "apiKey". Blank text returns null.
     */
    public static String toCamelCase(String text, char delimiter) {
        if (StringUtils.isBlank(text))
            return null;

        StringBuilder builder = new StringBuilder();
        boolean shouldConvertNextCharToLower = true;
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            if (currentChar == delimiter) {
                // Consecutive delimiters only clear the flag again, so they collapse into one, and
                // a trailing delimiter adds nothing.
                shouldConvertNextCharToLower = false;
            } else if (shouldConvertNextCharToLower) {
                builder.append(Character.toLowerCase(currentChar));
            } else {
                builder.append(Character.toUpperCase(currentChar));
                shouldConvertNextCharToLower = true;
            }
        }
        logger.debug ("Value: [{}] converted to camel case: [{}]", text, builder);
        return builder.toString();
    }

}

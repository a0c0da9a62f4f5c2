/*
 * Reads the plugin manifest from the classpath resource manifest.json into a PluginMetaDataHolder.
 * When the shared profiles holder has at least one profile, it passes the manifest to
 * ManifestUtils.updateManifest before returning it. getManifest drives the flow, getLocalManifest
 * opens and closes the stream, and convert does the JSON mapping.
 */
package com.ca.cdd.plugins.ansible.config.services.impl;

import com.ca.cdd.plugins.ansible.config.services.ManifestService;
import com.ca.cdd.plugins.shared.profiles.ManifestUtils;
import com.ca.cdd.plugins.shared.profiles.Profiles;
import com.ca.cdd.plugins.shared.profiles.ProfilesHolder;
import com.ca.rp.plugins.dto.metadata.PluginMetaDataHolder;
import com.ca.rp.plugins.utils.PluginJsonObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections4.MapUtils;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestServiceImpl implements ManifestService {

    private static final Logger logger = LoggerFactory.getLogger(ManifestServiceImpl.class);

    @Override
    public PluginMetaDataHolder getManifest() throws IOException, ParseException {
        logger.info("Getting manifest...");

        PluginMetaDataHolder manifest = getLocalManifest();

        Profiles profiles = ProfilesHolder.getInstance().getProfiles();

        // A null Profiles object, or a null or empty map, skips the update; either way the same
        // manifest object is returned.
        if (null != profiles && !MapUtils.isEmpty(profiles.getMap())) {
            logger.debug("[{}] profiles found: [{}]", profiles.getMap().size(), profiles);
            // Skips the update when the mapping produced a null manifest.
            if (manifest != null) {
                ManifestUtils.updateManifest(manifest);
            }
            return manifest;
        } else {
            return manifest;
        }
    }

    private PluginMetaDataHolder getLocalManifest() throws IOException {
        // try-with-resources closes the stream after mapping, including when readValue throws.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("manifest.json")) {
            return convert(in, PluginMetaDataHolder.class);
        }
    }

    private static <T> T convert(InputStream inputStream, Class<T> tClass) throws IOException {
        return PluginJsonObjectMapper.getJsonObjectMapper().readValue(inputStream, tClass);
    }
}

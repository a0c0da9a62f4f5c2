package com.ca.cdd.plugins.ansible.config.services;

import com.ca.rp.plugins.dto.metadata.PluginMetaDataHolder;

import java.io.IOException;

import org.json.simple.parser.ParseException;

/**
 * Service, responsible for getting service manifest
 */
public interface ManifestService {

    /**
     * Getting service manifest.
     *
     * @return Plugin metadata holder
     * @throws IOException
     * @throws ParseException
     */
    PluginMetaDataHolder getManifest() throws IOException, ParseException;
}

// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The object mapper that plug-ins share.
 */
public final class PluginJsonObjectMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PluginJsonObjectMapper() {
    }

    public static ObjectMapper getJsonObjectMapper() {
        return MAPPER;
    }
}

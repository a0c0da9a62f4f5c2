/*
 * Checks that digest gives lower-case hex SHA-512 and passes null through as null.
 */
package com.ca.cdd.plugins.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PluginDigestUtilsTest {

    @Test
    public void digestIsLowerCaseHexSha512AndNullForNull() {
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", PluginDigestUtils.digest("abc"));
        assertNull(PluginDigestUtils.digest(null));
    }
}

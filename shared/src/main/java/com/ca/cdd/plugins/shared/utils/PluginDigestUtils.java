/*
 * Hashes strings with SHA-512 into lowercase hex, using one MessageDigest built when the class
 * loads and shared by all callers. If SHA-512 is missing, init only logs, and each later digest
 * call throws.
 */
package com.ca.cdd.plugins.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginDigestUtils {
    private static final Logger logger = LoggerFactory.getLogger(PluginDigestUtils.class);
    /**
     * Shared by every call, so digest is synchronized on the class lock.
     */
    private static MessageDigest digestAlgorithm = null;

    static { PluginDigestUtils.init(); }

    public static synchronized String digest(String value) {

        //This should never happen
        if (digestAlgorithm == null)
            throw new RuntimeException("Can not create a hash value - utils class does not have a defined hash algorithm");

        // Null input yields null, but only after the algorithm check passes.
        if (value == null)
            return null;

        byte[] digestedValue = digestAlgorithm.digest(value.getBytes(StandardCharsets.UTF_8));
        digestAlgorithm.reset();

        StringBuilder sb = new StringBuilder();
        for (byte digestedValueByte : digestedValue) {
            // Adding 0x100 forces three hex digits and substring drops the leading one, so byte
            // 0x0a gives "10a", then "0a".
            sb.append(Integer.toString((digestedValueByte & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    private static synchronized void init(){
        String hashAlgorithmName = "SHA-512";
        try {
            digestAlgorithm = MessageDigest.getInstance(hashAlgorithmName);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Could not find a hash algorithm with name '{}'", hashAlgorithmName);
        }
    }

}

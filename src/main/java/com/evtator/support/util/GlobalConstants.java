/*
 * Holds string constants for branding, grouped in a nested interface whose fields are implicitly
 * public, static and final.
 */
package com.evtator.support.util;

/**
 * Constants for global usage.
 *
 */
public class GlobalConstants {

    /**
     * Branding properties
     */
    public interface Branding {
        public static final String DEFAULT_PREFIX = "/evtator5/";
        public static final String DEFAULT_CLIENT_CONFIG_ID = "client";
        /**
         * Joins to "/evtator5/client", since the prefix already ends with a slash and the id has
         * none.
         */
        public static final String DEFAULT_BRANDING_URL_PARAM = DEFAULT_PREFIX + DEFAULT_CLIENT_CONFIG_ID;

        public static final String MODULE_BRANDING_KEY = "module.branding.";
        public static final String BRANDING_URL_FEATURE_KEY = "evtator:branding.url-param";
        public static final String BRANDING_EMBEDDING_HOSTNAME_FEATURE_KEY = "evtator:branding.embedding_hostname";
    }
}

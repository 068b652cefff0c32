package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Provides access to the build number.
 */
public interface BuildNumberService
{
    /**
     * Returns the build number of the nexus-health-check-plugin.
     * 
     * @return the build number or <code>null</code> if unknown
     */
    String getBuildNumber();
}

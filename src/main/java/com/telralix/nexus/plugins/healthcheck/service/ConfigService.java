package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Provides configuration properties for health check.
 */
public interface ConfigService
{
    /**
     * Determines whether the health check of the specified repository is enabled.
     * 
     * @param repoId The unique repository identifier, must not be <code>null</code>.
     * @return <code>true</code> if health check is enabled for the given repository, <code>false</code> otherwise.
     */
    boolean isEnabled( String repoId );

    /**
     * Determines whether health check of the specified repository should to be enabled.
     * 
     * @param repoId The unique repository identifier, must not be <code>null</code>.
     * @param enabled The desired enablement status.
     */
    void setEnabled( String repoId, boolean enabled );

    /**
     * Gets the URL to Nexus Insight.
     * 
     * @return The base URL to NexusInsight or <code>null</code> if not available.
     */
    String getInsightUrl();

    /**
     * Returns the maximum number of files per second to be scanned.
     * 
     * @return The maximum number of file per second.
     */
    int getScanRate();

    /**
     * Returns the timeout in seconds of an HTTP connection/socket. A value of 0 stands for an infinite timeout.
     * 
     * @return The HTTP timeout, the negated value if using the default setting of the Java runtime.
     */
    int getHttpTimeout();
}

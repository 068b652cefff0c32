package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Generates URLs for retrieving the health check status of components.
 */
public interface UrlService
{
    /**
     * Builds a URL of the health-check report entry point for the specified repository.
     * 
     * @param nexusInstanceId The ID of this Nexus instance, must not be <code>null</code>.
     * @param repoId The identifier of the repository, must not be <code>null</code>.
     * @return The URL of the repository, never <code>null</code>.
     */
    String getReportUrl( String nexusInstanceId, String repoId );

    /**
     * Builds a URL to submit scan data for the specified repository.
     * 
     * @param nexusInstanceId The ID of this Nexus instance, must not be <code>null</code>.
     * @param repoId The identifier of the HC-enabled repository, must not be <code>null</code>.
     * @return The URL for submitting scan data for the specified repository, never <code>null</code>.
     */
    String getScanUrl( String nexusInstanceId, String repoId );

    /**
     * Build the general URL for fetching the GAV extras.
     * 
     * @param nexusInstanceId The ID of this Nexus instance, must not be <code>null</code>.
     * @param includeAlertData if {@code true} returns URl that include the vulnerability alerts
     * @return The URL to retrieve detail information on GAVs, never <code>null</code>.
     */
    String getGAVExtrasUrl( String nexusInstanceId, boolean includeAlertData );

    /**
     * Build the general URL for fetching the GA extras.
     *
     * @param nexusInstanceId The ID of this Nexus instance, must not be <code>null</code>.
     * @return The URL to retrieve alert information on GAs, never <code>null</code>.
     */
    String getGAExtrasUrl( String nexusInstanceId );

    /**
     * Build a URL to display details about a specific artifact.
     * 
     * @param nexusInstanceId The ID of this Nexus instance, must not be <code>null</code>.
     * @param groupId The group ID of the artifact, must not be <code>null</code>.
     * @param artifactId The artifact ID of the artifact, must not be <code>null</code>.
     * @param version The version of the artifact, must not be <code>null</code>.
     * @return The URL to display detail information on the specified artifact, never <code>null</code>.
     */
    String getArtifactDetailUrl( String nexusInstanceId, String groupId, String artifactId, String version );
}

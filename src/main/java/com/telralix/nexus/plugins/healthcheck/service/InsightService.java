package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;

import java.io.File;
import java.io.IOException;

import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * Provides a common remote call interface with Nexus Insight. There is no guarantee that a second call for a resource
 * retrieval will be successful even if the first one was, i.e. methods of this class can fail at any time.
 */
public interface InsightService
{
    /**
     * Downloads an update of the health check configuration which may change things like the look and feel of UI and
     * required data structures.
     * 
     * @param repositoryId The healty check ID of the repository to download the bundle for, must not be <code>null</code>.
     * @return A result describing the download, never <code>null</code>.
     * @throws IOException If the configuration could not be downloaded.
     */
    HttpResult getHealthCheckBundle( String repositoryId )
        throws IOException;

    /**
     * Downloads information about changes since the last scheduled run.
     * 
     * @param repositoryId The healty check ID of the repository to download the bundle for, must not be <code>null</code>.
     * @return A result containing the delta information, never <code>null</code>.
     * @throws IOException If the next run information could not be retrieved.
     */
    HttpResult getNextRunDeltas( String repositoryId )
        throws IOException;

    /**
     * Uploads a gzipped archive of the result of scanning a repository for vulnerable components.
     * 
     * @param repositoryId The healty check ID of the repository for which the file was scanned.
     * @param scanFile The path to the gzipped scan file to upload, must not be <code>null</code>.
     * @return The HTTP result of the upload, never <code>null</code>.
     * @throws IOException If the file could not be uploaded.
     */
    HttpResult uploadScan( String repositoryId, File scanFile )
        throws IOException;

    /**
     * Asks Nexus Insight to no longer schedule regular scans for a repository.
     * 
     * @param repositoryId The healty check ID of the repository for which health check was disabled.
     * @throws IOException If the unsubscription could not be made.
     */
    void disableScan( String repositoryId )
        throws IOException;

    /**
     * Gets the health check status for the specified component(s) as sent by Nexus Insight.
     * 
     * @param request The GAVs to query, must not be <code>null</code>.
     * @param alerts {@code true} to ask for alert information as well, where the license supports it, {@code false} otherwise
     * @return A result from Nexus Insight, never <code>null</code>.
     * @throws IOException If the remote call failed.
     */
    HttpResult getGAVExtras( GAVDetailListDTO request, boolean alerts )
        throws IOException;

    /**
     * Gets the health check status for the specified group artifacts(s) as sent by Nexus Insight.
     *
     * @param request The GAs to query, must not be <code>null</code>.
     * @return A result from Nexus Insight, never <code>null</code>.
     * @throws IOException If the remote call failed.
     */
    HttpResult getGAExtras( GADetailListDTO request )
        throws IOException;

    /**
     * Gets the detailed health check status result for the specified component as sent by Nexus Insight.
     * 
     * @param gav The GAV to query, must not be <code>null</code>.
     * @return A result from Nexus Insight, never <code>null</code>.
     * @throws IOException If the remote call failed.
     */
    HttpResult getGAVDetails( Gav gav )
        throws IOException;

    /**
     * Converts a{@link HttpResult} into a{@link GAVDetailListDTO} detail object.
     * 
     * @param result The result to convert, must not be <code>null</code>.
     * @return The converted result, may be <code>null</code> if not HTTP OK.
     * @throws IOException If an exception occurred during the conversion.
     */
    GAVDetailListDTO convertGAVExtras( HttpResult result )
        throws IOException;

    /**
     * Converts a{@link HttpResult} into a{@link GADetailListDTO} detail object.
     *
     * @param result The result to convert, must not be <code>null</code>.
     * @return The converted result, may be <code>null</code> if not HTTP OK.
     * @throws IOException If an exception occurred during the conversion.
     */
    GADetailListDTO convertGAExtras( HttpResult result )
        throws IOException;

    /**
     * Converts a {@link HttpResult} into a {@link GAVDetails} detail object.
     * 
     * @param result The result to convert, must not be <code>null</code>.
     * @return The converted result, may be <code>null</code> if not HTTP OK.
     * @throws IOException If an exception occurred during the conversion.
     */
    GAVDetails convertGAVDetails( HttpResult result )
        throws IOException;

    /**
     * Reset the HTTP client.
     * <p/>
     * This method is available so we can manually refresh the client to reflect current settings of manager whenever
     * required.
     */
    void resetHttpClient();
}

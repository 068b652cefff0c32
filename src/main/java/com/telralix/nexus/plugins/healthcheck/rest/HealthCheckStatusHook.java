/*
 * Extension point for adjusting each repository's status DTO after HealthCheckStatusResource has
 * filled it. A hook receives a URL builder, the repository, and the report properties, which are
 * null when the repository has no report web server.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;

import java.util.Properties;

import org.sonatype.nexus.proxy.repository.Repository;

public interface HealthCheckStatusHook
{
    interface UrlBuilder
    {
        String buildUrl(String resourceURI, String repositoryId, String path);
    }

    void updateStatus(final RepositoryHealthCheckStatusDTO dto, UrlBuilder urlBuilder, Repository repository,
                      Properties reportProps);
}

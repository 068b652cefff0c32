/*
 * Binds the shared PUT flow of AbstractSearchExtrasResource to /gavDetails for GAVDetailListDTO
 * payloads. The payload goes to InsightService.getGAVExtras, and a successful reply is converted
 * by convertGAVExtras. The enablement check, error handling and closing of the result are done by
 * the base class.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named("GAVDetailsResource")
@Singleton
@Path(GAVDetailsResource.RESOURCE_URI)
public class GAVDetailsResource
    extends AbstractSearchExtrasResource
    implements PlexusResource
{
    public static final String RESOURCE_URI = "/gavDetails";

    private final InsightService insight;

    @Inject
    public GAVDetailsResource(final InsightService insight, final ConfigService config,
                              final RepositoryRegistry repoRegistry)
    {
        super(config, repoRegistry);
        this.insight = insight;
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public Object getPayloadInstance()
    {
        // Used by the base class as the payload when a PUT arrives without a body.
        return new GAVDetailListDTO();
    }

    @Override
    protected HttpResult getResponse(final Object dto)
        throws IOException
    {
        // The cast expects the GAVDetailListDTO type from getPayloadInstance, and the extra flag
        // is always passed as false from this endpoint.
        return insight.getGAVExtras((GAVDetailListDTO)dto, false);
    }

    @Override
    protected Object convertResponse(final HttpResult result)
        throws IOException
    {
        return insight.convertGAVExtras(result);
    }
}

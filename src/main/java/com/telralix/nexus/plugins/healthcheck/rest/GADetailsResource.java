/*
 * Binds the shared PUT flow of AbstractSearchExtrasResource to /gaDetails for GADetailListDTO
 * payloads. The payload goes to InsightService.getGAExtras, and a successful reply is turned into
 * the response object by convertGAExtras. The enablement check, status mapping, logging and
 * closing of the result stay in the base class.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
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

@Named( "GADetailsResource" )
@Singleton
@Path( GADetailsResource.RESOURCE_URI )
public class GADetailsResource
    extends AbstractSearchExtrasResource
    implements PlexusResource
{
    public static final String RESOURCE_URI = "/gaDetails";

    private final InsightService insight;

    @Inject
    public GADetailsResource( final InsightService insight, final ConfigService config,
                              final RepositoryRegistry repoRegistry )
    {
        super( config, repoRegistry );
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
        return new GADetailListDTO();
    }

    @Override
    protected HttpResult getResponse( final Object dto )
        throws IOException
    {
        // The cast expects the GADetailListDTO type that getPayloadInstance declares. Any other
        // payload type fails with a ClassCastException.
        return insight.getGAExtras( (GADetailListDTO) dto );
    }

    @Override
    protected Object convertResponse( final HttpResult result )
        throws IOException
    {
        return insight.convertGAExtras( result );
    }
}

/*
 * Read-only endpoint that returns a RepositoryHealthCheckInfoDTO carrying the instance's Nexus ID
 * from NexusIDService. Access needs basic authentication and the plugin console permission. On top
 * of that, get calls SecurityService.blockAnonymousUser before building the reply. XStream is set
 * up through the shared XStreamConfiguration, so the DTO is written as XML or JSON in the same way
 * as the other resources in this package.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckInfoDTO;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.thoughtworks.xstream.XStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named("HealthCheckInfoResource")
@Singleton
@Path(HealthCheckInfoResource.RESOURCE_URI)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class HealthCheckInfoResource
    extends AbstractNexusPlexusResource
    implements PlexusResource
{
    public static final String RESOURCE_URI = "/healthCheckInfo";

    private final NexusIDService idService;

    private final SecurityService security;

    private final Logger logger;

    @Inject
    public HealthCheckInfoResource(final NexusIDService idService, final SecurityService security, final Logger logger)
    {
        this.idService = idService;
        this.security = security;
        this.logger = logger;
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Both basic authentication and the nexus:pluginconsoleplugininfos permission are required
        // on this path.
        return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:pluginconsoleplugininfos]");
    }

    @Override
    public Object getPayloadInstance()
    {
        // No request body is read, since only GET is handled.
        return null;
    }

    @Override
    public void configureXStream(final XStream xstream)
    {
        XStreamConfiguration.configureXStream(xstream);
    }

    @GET
    public Object get(final Context context, final Request request, final Response response, final Variant variant)
        throws ResourceException
    {
        logger.debug("Getting repository health check plugin information");
        // Called before any DTO is built or any ID is looked up.
        security.blockAnonymousUser(request);

        final RepositoryHealthCheckInfoDTO dto = new RepositoryHealthCheckInfoDTO();
        // A new DTO is built for each request, and only the Nexus ID is set on it.
        dto.setNexusId(idService.getNexusID());
        return dto;
    }
}

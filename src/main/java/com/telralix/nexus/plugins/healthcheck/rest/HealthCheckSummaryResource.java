/*
 * Serves the health check summary content for one repository as both a JAX-RS resource and a
 * Plexus REST resource. The injected WebServerManager goes to the base class. The overrides supply
 * the URI template, the access rule and the directory name "summary".
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named( "HealthCheckSummaryResource" )
@Singleton
@Path( HealthCheckSummaryResource.RESOURCE_URI )
@Produces( { "*/*" } )
@Consumes( { "application/xml", "application/json" } )
public class HealthCheckSummaryResource
    extends AbstractHealthCheckWebContentResource
    implements PlexusResource
{
    // {repositoryId} is a path template variable; getResourceUri returns this same constant, so
    // the JAX-RS path and the Plexus registration cannot drift apart.
    public static final String RESOURCE_URI = "/healthCheckSummary/{repositoryId}/";

    @Inject
    public HealthCheckSummaryResource( WebServerManager webServerManager )
    {
        super( webServerManager );
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Every request under /healthCheckSummary/, for any repository id and any sub path, needs
        // HTTP basic authentication plus the nexus:healthchecksummary permission.
        return new PathProtectionDescriptor( "/healthCheckSummary/*/**", "authcBasic,perms[nexus:healthchecksummary]" );
    }

    @Override
    protected String getBaseDirectory()
    {
        return "summary";
    }

}

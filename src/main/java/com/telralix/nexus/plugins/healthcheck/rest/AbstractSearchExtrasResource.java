/*
 * Base for PUT-only endpoints that forward a payload to a remote service and return the converted
 * reply. put first requires at least one repository that is enabled in ConfigService and supported
 * by HealthCheckTask, and answers 412 otherwise. It then substitutes the subclass's empty payload
 * when none was sent and calls getResponse. Only a successful result goes through convertResponse.
 * A remote 409 is passed on as 409, while other codes and I/O failures are logged and answered
 * with 500. Once obtained, the HttpResult is closed on every path.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Consumes( { "application/xml", "application/json" } )
@Produces( { "application/xml", "application/json" } )
public abstract class AbstractSearchExtrasResource
    extends AbstractNexusPlexusResource
{
    private final RepositoryRegistry repoRegistry;
    private final ConfigService config;

    public AbstractSearchExtrasResource( final ConfigService config, final RepositoryRegistry repoRegistry )
    {
        this.config = config;
        this.repoRegistry = repoRegistry;
        // Only PUT is handled; reading is switched off.
        setModifiable( true );
        setReadable( false );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {

        // The path is mapped to the "anon" filter expression instead of the authcBasic and
        // permission expressions used by the other resources here.
        return new PathProtectionDescriptor( getResourceUri(), "anon" );
    }

    @Override
    public void configureXStream( final XStream xstream )
    {
        XStreamConfiguration.configureXStream( xstream );
    }

    @Override
    public Object put( final Context context, final Request request, final Response response, Object payload )
        throws ResourceException
    {
        if ( !isHealthCheckEnabled() )
        {
            response.setStatus( Status.CLIENT_ERROR_PRECONDITION_FAILED );
            return null;
        }

        if ( payload == null )
        {
            // An empty body is replaced by the subclass's default DTO before it is forwarded.
            payload = getPayloadInstance();
        }
        try
        {
            // If getResponse itself throws, there is no result to close, and the outer catch
            // handles the exception.
            final HttpResult result = getResponse( payload );
            try
            {
                if ( result.isSuccess() )
                {
                    return convertResponse( result );
                }
                else if ( result.getStatusCode() == Status.CLIENT_ERROR_CONFLICT.getCode() )
                {
                    // The conflict is mirrored to the caller, and the method falls through to
                    // return null as the body.
                    response.setStatus( Status.CLIENT_ERROR_CONFLICT );
                }
                else
                {
                    // Thrown inside the try, so it reaches the catch below like a connection
                    // failure: it is logged, and the caller gets 500.
                    throw new IOException( "Server returned error code " + result.getStatusCode() );
                }
            }
            finally
            {
                result.close();
            }
        }
        catch ( final IOException e )
        {
            final String msg = "Could not contact Insight: " + e.getMessage();

            // The stack trace is logged only when debug is enabled. Otherwise only the message is
            // logged, at error level.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().error( msg, e );
            }
            else
            {
                getLogger().error( msg );
            }

            response.setStatus( Status.SERVER_ERROR_INTERNAL );
        }
        return null;
    }

    private boolean isHealthCheckEnabled()
    {
        // Returns at the first qualifying repository. With no repositories, or none both enabled
        // and supported, it returns false.
        for ( final Repository repo : repoRegistry.getRepositories() )
        {
            if ( config.isEnabled( repo.getId() ) && HealthCheckTask.isSupported( repo ) )
            {
                return true;
            }
        }
        return false;
    }

    protected abstract HttpResult getResponse( Object payload )
        throws IOException;

    protected abstract Object convertResponse( HttpResult result )
        throws IOException;

}

/*
 * Serves report files for one repository, looking them up through the WebServerService that
 * WebServerManager returns for the request's repositoryId. get first runs preGet, then redirects
 * any path under the current alias to the report's timestamp. Otherwise it maps the remaining path
 * into the subclass's base directory and returns the file with a long time to live. No usable
 * path, no web server, or no existing content item each give 404, and an IOException becomes a
 * 500. Subclasses supply getBaseDirectory and may override preGet to stop a request early.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.FileRepresentation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

public abstract class AbstractHealthCheckWebContentResource
    extends AbstractNexusPlexusResource
{
    /**
     * Alias segment for the newest report. getRedirectUri replaces it with the timestamp, and
     * HealthCheckStatusResource builds its report links with it.
     */
    public static final String CURRENT_REPORT = "current";

    private final WebServerManager webServerManager;

    public AbstractHealthCheckWebContentResource( final WebServerManager webServerManager )
    {
        this.webServerManager = webServerManager;
    }

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    public List<Variant> getVariants()
    {
        return VariantUtil.getWebappVariants();
    }

    @Override
    public Object get( final Context context, final Request request, final Response response, final Variant variant )
        throws ResourceException
    {
        // When preGet returns false, null is returned and the response is left as preGet set it.
        if ( !preGet( context, request, response, variant ) )
        {
            return null;
        }
        try
        {
            // The redirect check runs before the file lookup, so a path under current/ is never
            // served directly.
            final Reference redirect = getRedirectUri( request );
            if ( redirect != null )
            {
                response.redirectTemporary( redirect );
                return null;
            }

            final String path = getContentPath( request );
            if ( path == null )
            {
                response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
                return null;
            }

            final WebServerService webServer = webServerManager.getWebServer( getRepositoryId( request ) );
            if ( webServer == null )
            {
                response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
                return null;
            }

            final WebServerService.ContentItem content = webServer.getContentItem( path );
            if ( content == null || !content.exists() )
            {
                response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
                return null;
            }

            // 29030400 seconds is 336 days, passed as the representation's time to live.
            return new FileRepresentation( content.getFile(), content.getMediaType(), 29030400 /* secs */);
        }
        catch ( final IOException e )
        {
            throw new PlexusResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
    }

    protected abstract String getBaseDirectory();

    protected boolean preGet( final Context context, final Request request, final Response response,
                              final Variant variant )
        throws ResourceException
    {
        return true;
    }

    protected String getRepositoryId( final Request request )
    {
        // Taken from the request attributes. If the attribute is absent, the toString call throws
        // a NullPointerException.
        return request.getAttributes().get( "repositoryId" ).toString();
    }

    protected String getContentPath( final Request request )
    {
        // Decoded remainder of the URI after the resource's base, without the query string.
        String path = request.getResourceRef().getRemainingPart( true, false );
        // normalize collapses . and .. segments and returns null when .. climbs above the start.
        // separatorsToUnix passes that null through.
        path = FilenameUtils.separatorsToUnix( FilenameUtils.normalize( path ) );

        if ( path == null )
        {
            // normalization failed, e.g. the path escapes its root
            return null;
        }
        // The first segment is dropped. For example, "123/summary.html" becomes getBaseDirectory()
        // + "/summary.html", and a single segment with no slash gives null, which get answers with
        // 404.
        final int slash = path.indexOf( '/' );

        if ( slash < 0 )
        {
            return null;
        }
        path = path.substring( slash + 1 );
        return getBaseDirectory() + '/' + path;
    }

    protected Reference getRedirectUri( final Request request )
    {
        // Redirect to timestamp if accessing /current/ uri
        final String path = request.getResourceRef().getRemainingPart( true, false );
        // Only a path whose first segment is exactly current followed by a slash is redirected. A
        // bare "current" falls through to the normal lookup.
        if ( !path.startsWith( CURRENT_REPORT + "/" ) )
        {
            return null;
        }

        // Kept in the redirect when no web server exists for the repository or its bundle
        // properties have no timestamp.
        String timestamp = "unknown";
        final String repositoryId = getRepositoryId( request );
        final WebServerService webService = webServerManager.getWebServer( repositoryId );
        if ( webService != null )
        {
            final Properties reportProps = webService.getBundleProperties();
            timestamp = reportProps.getProperty( "timestamp", timestamp );
        }

        final Reference redirect = request.getResourceRef().getBaseRef().getRelativeRef( request.getRootRef() );
        // The "current/" prefix is cut off: with timestamp 42, "current/summary.html" becomes the
        // base followed by "/42/summary.html".
        redirect.addSegment( timestamp ).addSegment( path.substring( CURRENT_REPORT.length() + 1 ) );
        return createReference( getContextRoot( request ), redirect.toString() );
    }

}

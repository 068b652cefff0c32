/*
 * Picks a route for each request. The target host name is tested against the compiled patterns in
 * list order, and the first full match gives a direct route with no proxy. If none match, the
 * inherited planner decides, which uses the default proxy from the request parameters when one is
 * set.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * Routes requests to a host that matches one of the non-proxy host patterns (regular expressions, ignoring case)
 * directly, and every other request through the client's default proxy.
 */
public class NonProxyHostsAwareHttpRoutePlanner
    extends DefaultHttpRoutePlanner
{
    private final List<Pattern> nonProxyHosts = new ArrayList<Pattern>();

    public NonProxyHostsAwareHttpRoutePlanner( SchemeRegistry schemeRegistry, Set<String> nonProxyHosts )
    {
        super( schemeRegistry );
        for ( String host : nonProxyHosts )
        {
            this.nonProxyHosts.add( Pattern.compile( host, Pattern.CASE_INSENSITIVE ) );
        }
    }

    @Override
    public HttpRoute determineRoute( HttpHost target, HttpRequest request, HttpContext context )
        throws HttpException
    {
        for ( Pattern pattern : nonProxyHosts )
        {
            if ( pattern.matcher( target.getHostName() ).matches() )
            {
                // The route counts as secure when the target's scheme is layered over another
                // socket, as https is over TLS.
                boolean secure = schemeRegistry.getScheme( target.getSchemeName() ).isLayered();
                // Direct route: no proxy hop, but it keeps any local address set in the request
                // parameters.
                return new HttpRoute( target, ConnRouteParams.getLocalAddress( request.getParams() ), secure );
            }
        }
        return super.determineRoute( target, request, context );
    }
}

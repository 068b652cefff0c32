/*
 * Decides whether the current REST request comes from an anonymous user and rejects such requests
 * with 403 Forbidden. isAnonymousUser combines three inputs: the Shiro subject of the calling
 * thread, an attribute on the underlying servlet request, and the configured anonymous username.
 * blockAnonymousUser calls it and throws.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.noelios.restlet.ext.servlet.ServletCall;
import com.noelios.restlet.http.HttpRequest;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.security.configuration.SecurityConfigurationManager;

@Named
@Singleton
public class SecurityServiceImpl
    implements SecurityService
{

    private final SecurityConfigurationManager securityConfig;

    @Inject
    public SecurityServiceImpl( SecurityConfigurationManager securityConfig )
    {
        this.securityConfig = securityConfig;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAnonymousUser( Request request )
    {
        // Anonymous is the default. Only a non-null subject counts as authenticated, and only when
        // the request attribute does not flag it and its principal differs from the anonymous
        // username.
        boolean anonymous = true;

        Subject subject = SecurityUtils.getSubject();
        // The casts require a request that arrived through the Restlet servlet adapter; any other
        // Request type throws ClassCastException here.
        HttpServletRequest servletRequest = ( (ServletCall) ( (HttpRequest) request ).getHttpCall() ).getRequest();

        String anonUsername = securityConfig.getAnonymousUsername();
        if ( StringUtils.isEmpty( anonUsername ) )
        {
            // An empty or null configured name falls back to "anonymous", so the principal
            // comparison always has a name to check.
            anonUsername = "anonymous";
        }

        // Nexus's authentication filter marks anonymous requests with this attribute; the name must stay
        // identical to the one it sets.
        if ( subject != null && !Boolean.TRUE.equals( servletRequest.getAttribute( "nexus.anonymous" ) )
            && !anonUsername.equals( subject.getPrincipal() ) )
        {
            anonymous = false;
        }

        return anonymous;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void blockAnonymousUser( Request request )
        throws ResourceException
    {
        if ( isAnonymousUser( request ) )
        {
            StringRepresentation entity =
                new StringRepresentation( "Anonymous users may never access sensitive information",
                                          MediaType.TEXT_PLAIN );
            // The exception carries a plain-text body with status 403, which the caller sees
            // instead of the resource.
            throw new PlexusResourceException( Status.CLIENT_ERROR_FORBIDDEN, entity );
        }
    }

}

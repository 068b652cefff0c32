package com.telralix.nexus.plugins.healthcheck.service;

import org.restlet.data.Request;
import org.restlet.resource.ResourceException;

/**
 * Allows to verify access rights for the current user.
 */
public interface SecurityService
{
    /**
     * Determines whether the current user is anonymous.
     * 
     * @param request The request containing the user information, must not be <code>null</code>.
     * @return <code>true</code> if the current user is anonymous, <code>false</code> otherwise.
     */
    boolean isAnonymousUser( Request request );

    /**
     * @param request The request containing the user information, must not be <code>null</code>.
     * @throws ResourceException If the current user is anonymous.
     */
    void blockAnonymousUser( Request request )
        throws ResourceException;
}

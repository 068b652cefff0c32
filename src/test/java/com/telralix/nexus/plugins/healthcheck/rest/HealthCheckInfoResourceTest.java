/*
 * Calls HealthCheckInfoResource.get with a mocked Shiro subject bound to the test thread and a
 * Restlet request built over a mocked servlet request. It checks that a logged-in user gets the
 * Nexus id and that anonymous access fails with 403. The resource is built once per test instance
 * from the real id and security services; only the anonymous user name and a few servlet request
 * methods are mocked.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.noelios.restlet.ext.servlet.ServletCall;
import com.noelios.restlet.http.HttpRequest;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckInfoDTO;
import com.telralix.nexus.plugins.healthcheck.service.impl.NexusIDServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.SecurityServiceImpl;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.resource.ResourceException;
import org.slf4j.LoggerFactory;
import org.sonatype.security.configuration.SecurityConfigurationManager;

public class HealthCheckInfoResourceTest
{
    private final HttpServletRequest servletRequest = mock( HttpServletRequest.class );

    private final HealthCheckInfoResource resource;

    public HealthCheckInfoResourceTest()
    {
        SecurityConfigurationManager securityConfig = mock( SecurityConfigurationManager.class );
        // A subject whose principal equals this name counts as anonymous.
        when( securityConfig.getAnonymousUsername() ).thenReturn( "anonymous" );
        when( servletRequest.getScheme() ).thenReturn( "http" );
        // An empty enumeration means reading the headers finds none instead of getting Mockito's
        // null.
        when( servletRequest.getHeaderNames() ).thenReturn( Collections.enumeration( Collections.<String> emptyList() ) );
        when( servletRequest.getRequestURI() ).thenReturn( "/nexus/service/local/healthCheckInfo" );
        resource =
            new HealthCheckInfoResource( new NexusIDServiceImpl(), new SecurityServiceImpl( securityConfig ),
                                         LoggerFactory.getLogger( "test" ) );
    }

    @After
    public void unbindSubject()
    {
        // Unbinds the subject bound in getAs, so it cannot leak into later tests that run on the
        // same thread.
        ThreadContext.unbindSubject();
    }

    private Object getAs( String user )
        throws ResourceException
    {
        Subject subject = mock( Subject.class );
        when( subject.getPrincipal() ).thenReturn( user );
        // Binds the mock as Shiro's current subject for this thread, where the resource's security
        // check looks for the caller.
        ThreadContext.bind( subject );
        HttpRequest request =
            new HttpRequest( new Context(), new ServletCall( "127.0.0.1", 8081, servletRequest,
                                                             mock( HttpServletResponse.class ) ) );
        return resource.get( null, request, null, null );
    }

    @Test
    public void answersTheNexusIdToAUser()
        throws Exception
    {
        RepositoryHealthCheckInfoDTO info = (RepositoryHealthCheckInfoDTO) getAs( "admin" );
        assertEquals( new NexusIDServiceImpl().getNexusID(), info.getNexusId() );
        // Compared with a second, separately built service, so the id must be the same across
        // instances; it is also expected to be 32 characters long.
        assertEquals( 32, info.getNexusId().length() );
    }

    @Test
    public void refusesAnonymousUsers()
    {
        // Two ways to be anonymous: a principal named "anonymous" with the attribute false, or the
        // admin principal with the request attribute nexus.anonymous set to true; both must give
        // 403.
        for ( boolean anonymousAttribute : new boolean[] { false, true } )
        {
            when( servletRequest.getAttribute( "nexus.anonymous" ) ).thenReturn( anonymousAttribute );
            try
            {
                getAs( anonymousAttribute ? "admin" : "anonymous" );
                // Reached only if get returns normally, which fails the test.
                fail( "anonymous access was granted" );
            }
            catch ( ResourceException e )
            {
                assertEquals( 403, e.getStatus().getCode() );
            }
        }
    }
}

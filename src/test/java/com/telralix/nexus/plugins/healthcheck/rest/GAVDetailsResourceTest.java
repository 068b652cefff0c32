/*
 * Calls GAVDetailsResource.put directly, with a mocked InsightService and a registry holding one
 * release repository, and checks the status set on the response and the object returned. The
 * enabled flags live in a configuration under a temporary folder. Each test stubs both the raw
 * Insight result and its conversion for the same query object.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.impl.ConfigServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.TestServices;

import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

public class GAVDetailsResourceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InsightService insight = mock( InsightService.class );

    private final GAVDetailListDTO query = new GAVDetailListDTO();

    private ConfigServiceImpl config;

    private GAVDetailsResource resource;

    /**
     * Return value of the latest put, kept so a test can inspect it after checking the status.
     */
    private Object answer;

    @Before
    public void setUp()
    {
        config = TestServices.config( TestServices.nexusConfiguration( tmp.getRoot() ) );
        Repository central = TestServices.repository( "central", true, RepositoryPolicy.RELEASE );
        RepositoryRegistry registry = mock( RepositoryRegistry.class );
        when( registry.getRepositories() ).thenReturn( Collections.singletonList( central ) );
        resource = new GAVDetailsResource( insight, config, registry );
    }

    private Response put()
        throws Exception
    {
        Response response = new Response( new Request( Method.PUT, "http://127.0.0.1:8081/nexus/service/local/gavDetails" ) );
        // Context and resource-level arguments are passed as null; the query DTO goes in as the
        // request body.
        answer = resource.put( null, response.getRequest(), response, query );
        return response;
    }

    @Test
    public void answersFromInsightOnlyWhileARepositoryIsEnabled()
        throws Exception
    {
        // No repository is enabled yet, so the resource answers 412 Precondition Failed.
        assertEquals( 412, put().getStatus().getCode() );

        config.setEnabled( "central", true );
        HttpResult result = TestServices.result( 200, "[]" );
        GAVDetailListDTO converted = new GAVDetailListDTO();
        // Stubbed for this exact query object and a false flag; any other arguments would get
        // Mockito's default null.
        when( insight.getGAVExtras( query, false ) ).thenReturn( result );
        when( insight.convertGAVExtras( result ) ).thenReturn( converted );
        assertEquals( 200, put().getStatus().getCode() );
        assertSame( converted, answer );
    }

    @Test
    public void insightFailuresAreServerErrors()
        throws Exception
    {
        config.setEnabled( "central", true );
        // Consecutive answers: the first put throws, the second gets a 503 result and the third a
        // 409 result.
        when( insight.getGAVExtras( query, false ) ).thenThrow( new IOException( "Connection refused" ) )
            .thenReturn( TestServices.result( 503, "down" ), TestServices.result( 409, "" ) );
        // An IOException from the service becomes 500.
        assertEquals( 500, put().getStatus().getCode() );

        // A 503 from the service is also reported as 500, and put returns no object.
        assertEquals( 500, put().getStatus().getCode() );
        assertNull( answer );

        // A client-error status such as 409 reaches the caller unchanged instead of being turned
        // into 500.
        assertEquals( 409, put().getStatus().getCode() );
    }
}

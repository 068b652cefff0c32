/*
 * Writes a real report bundle under a temporary folder and serves it through
 * HealthCheckSummaryResource. It checks that the "current" alias redirects to the bundle's
 * timestamp and that only files inside the summary directory are served. The web server service is
 * initialized on that folder for central, and its timestamp is read back, so the expected URLs
 * follow whatever value it assigns.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.impl.TestServices;
import com.telralix.nexus.plugins.healthcheck.service.impl.WebServerServiceImpl;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.FileRepresentation;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.mime.MimeSupport;

public class HealthCheckSummaryResourceTest
{
    /**
     * Request paths in the tests are appended to this base, and the redirect target must start
     * with it.
     */
    private static final String BASE = "http://127.0.0.1:8081/nexus/service/local/healthCheckSummary/central/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HealthCheckSummaryResource resource;

    private String timestamp;

    @Before
    public void setUp()
        throws Exception
    {
        // report.properties sits beside the summary directory, so requests that climb to it
        // through ../ test that nothing outside the summary is served.
        FileUtils.writeStringToFile( new File( tmp.getRoot(), "central/report.properties" ), "issues.security=1", "UTF-8" );
        FileUtils.writeStringToFile( new File( tmp.getRoot(), "central/summary/summary.html" ), "<html/>", "UTF-8" );
        MimeSupport mime = mock( MimeSupport.class );
        // Every path is reported as text/html, so the MIME lookup never decides an outcome here.
        when( mime.guessMimeTypeFromPath( anyString() ) ).thenReturn( "text/html" );
        WebServerServiceImpl webServer = new WebServerServiceImpl( mime, LoggerFactory.getLogger( "test" ) );
        webServer.initialize( tmp.getRoot(), "central" );
        // The file written above has no timestamp property, so this value is one the service added
        // during initialize.
        timestamp = webServer.getBundleProperties().getProperty( "timestamp" );
        WebServerManager webServers = mock( WebServerManager.class );
        when( webServers.getWebServer( "central" ) ).thenReturn( webServer );
        resource = TestServices.withReferences( new HealthCheckSummaryResource( webServers ) );
    }

    private Response get( String path )
        throws Exception
    {
        // The reference carries BASE as its base and the full URL, ../ segments included, as its
        // target.
        Request request = new Request( Method.GET, new Reference( new Reference( BASE ), BASE + path ) );
        request.setRootRef( new Reference( "http://127.0.0.1:8081/nexus/service/local" ) );
        // Set by hand because the request goes straight to the resource with no router to fill in
        // the repository id.
        request.getAttributes().put( "repositoryId", "central" );
        Response response = new Response( request );
        // A null result means nothing is served; only a returned file is attached, so getEntity
        // stays null for the 404 cases.
        FileRepresentation file = (FileRepresentation) resource.get( null, request, response, null );
        if ( file != null )
        {
            response.setEntity( file );
        }
        return response;
    }

    @Test
    public void currentReportRedirectsToItsTimestampAndIsServed()
        throws Exception
    {
        Response redirect = get( "current/summary.html" );
        // current/summary.html answers 307 Temporary Redirect to the same file under the
        // timestamp, that is BASE + timestamp + "/summary.html".
        assertEquals( 307, redirect.getStatus().getCode() );
        assertEquals( BASE + timestamp + "/summary.html", redirect.getLocationRef().toString() );

        Response summary = get( timestamp + "/summary.html" );
        assertEquals( "<html/>", IOUtils.toString( summary.getEntity().getStream(), "UTF-8" ) );
    }

    @Test
    public void unknownFilesAndPathsOutsideTheSummaryAreNotFound()
        throws Exception
    {
        // Four cases: a missing file, two ../ escapes to report.properties, and a path with no
        // timestamp segment; each must give 404 and no entity.
        for ( String path : new String[] { timestamp + "/nothing.html", timestamp + "/../report.properties",
            "x/../../report.properties", "summary.html" } )
        {
            Response response = get( path );
            assertEquals( path, 404, response.getStatus().getCode() );
            assertNull( path, response.getEntity() );
        }
    }
}

/*
 * Drives InsightServiceImpl over real HTTP connections against the local server that
 * InsightStandIn starts once for the whole class. setUp points a fresh configuration file at that
 * server. It mocks the global remote-storage settings (connection timeout, proxy, user agent) that
 * the service reads when it builds its HTTP client. It then wires the service from concrete
 * config, URL, license and ID services. The tests cover the scan upload and report download cycle,
 * GA and GAV queries and their conversion to DTOs, failed responses, proxy routing and
 * authentication, and rebuilding of the client.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.dto.GAVSecurityDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.DefaultRemoteProxySettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.utils.UserAgentBuilder;

public class InsightServiceImplTest
{
    /**
     * A class rule, so the external server process starts once for all tests rather than once per
     * test; its state is shared between them.
     */
    @ClassRule
    public static InsightStandIn standIn = new InsightStandIn();

    /**
     * A fresh folder for each test, so each setUp writes its own configuration file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the Nexus global settings give: no proxy, a 20 s connection timeout. */
    final RemoteStorageContext storageContext = mock( RemoteStorageContext.class );

    /**
     * A mock from TestServices; clientIsRebuiltWhenTheTimeoutChanges counts how often the service
     * reads the storage context from it.
     */
    NexusConfiguration nexusConfig;

    /**
     * Kept as a field so a test can change the timeout and watch the client being rebuilt.
     */
    ConfigServiceImpl config;

    InsightServiceImpl insight;

    @Before
    public void setUp()
        throws Exception
    {
        // http.timeout=5 follows the insight.url line that points at the running server.
        standIn.writeConfiguration( tmp.getRoot(), "http.timeout=5\n" );
        nexusConfig = TestServices.nexusConfiguration( tmp.getRoot() );
        // The service gets its connection timeout and proxy settings through this stub;
        // getRemoteProxySettings stays unstubbed until the proxy test sets it.
        when( nexusConfig.getGlobalRemoteStorageContext() ).thenReturn( storageContext );
        RemoteConnectionSettings connection = mock( RemoteConnectionSettings.class );
        when( connection.getConnectionTimeout() ).thenReturn( 20000 );
        when( storageContext.getRemoteConnectionSettings() ).thenReturn( connection );
        UserAgentBuilder userAgent = mock( UserAgentBuilder.class );
        // The builder is a mock, so the service gets this fixed text whenever it asks for a user
        // agent string.
        when( userAgent.formatGenericUserAgentString() ).thenReturn( "Nexus/2.5.1-01" );
        config = TestServices.config( nexusConfig );
        insight =
            new InsightServiceImpl( LoggerFactory.getLogger( "test" ), nexusConfig, config,
                                    new UrlServiceImpl( config, new LicenseServiceImpl() ), new NexusIDServiceImpl(),
                                    userAgent );
    }

    /**
     * Asserts success, using the status code and text as the failure message, then returns the
     * body decoded as UTF-8. The finally closes the result even when the assertion fails.
     */
    private static String read( HttpResult result )
        throws Exception
    {
        try
        {
            assertTrue( result.getStatusCode() + " " + result.getStatusText(), result.isSuccess() );
            return IOUtils.toString( result.getInputStream(), "UTF-8" );
        }
        finally
        {
            result.close();
        }
    }

    @Test
    public void scanIsUploadedAndItsReportDownloaded()
        throws Exception
    {
        // Disabling first puts central on the shared server into a known state: no scan is due
        // (delta 0) and no report exists (404).
        insight.disableScan( "central" );
        assertEquals( "{\"nextScanUpload\":0}", read( insight.getNextRunDeltas( "central" ) ) );
        assertEquals( 404, insight.getHealthCheckBundle( "central" ).getStatusCode() );

        File scan = tmp.newFile( "scan.xml.gz" );
        // Closing the writer through try-with-resources finishes the gzip trailer before the file
        // is uploaded.
        try ( Writer writer = new OutputStreamWriter( new GZIPOutputStream( new FileOutputStream( scan ) ), "UTF-8" ) )
        {
            writer.write( "<scan version=\"1.0\">\n<dir key=\"k\" sha1=\"761ea405b9b37ced573d2df0d1e3a4e0f9edc668\" id=\"i\"/>\n</scan>" );
        }
        // The upload answer is JSON announcing a report download that is due at once.
        assertTrue( read( insight.uploadScan( "central", scan ) ).contains( "\"nextReportDownload\":0" ) );

        HttpResult bundle = insight.getHealthCheckBundle( "central" );
        // The bundle is a zip whose first entry must be report.properties, listing two security
        // issues for this scan.
        try ( ZipInputStream zip = new ZipInputStream( bundle.getInputStream() ) )
        {
            assertEquals( "report.properties", zip.getNextEntry().getName() );
            assertTrue( IOUtils.toString( zip, "UTF-8" ).contains( "issues.security=2" ) );
        }

        // Disabling again returns central to the state the test began with.
        insight.disableScan( "central" );
        assertEquals( "{\"nextScanUpload\":0}", read( insight.getNextRunDeltas( "central" ) ) );
    }

    @Test
    public void gaAndGavQueriesAreAnsweredAndConverted()
        throws Exception
    {
        // One known and one unknown coordinate; answers come back in query order, and the unknown
        // one has no most popular version.
        GADetailListDTO gas = new GADetailListDTO();
        gas.addGADetailDTO( new GADetailDTO( "commons-io", "commons-io", null, null ) );
        gas.addGADetailDTO( new GADetailDTO( "org.example", "unknown", null, null ) );
        List<GADetailDTO> gaAnswers = insight.convertGAExtras( insight.getGAExtras( gas ) ).getGADetailDTOs();
        assertEquals( "2.6", gaAnswers.get( 0 ).getMostPopularVersion() );
        assertNull( gaAnswers.get( 1 ).getMostPopularVersion() );

        GAVDetailListDTO gavs = new GAVDetailListDTO();
        gavs.addGAVDetailDTO( new GAVDetailDTO( "junit", "junit", "4.13.2", null, null, null, null, null, null ) );
        gavs.addGAVDetailDTO( new GAVDetailDTO( "commons-io", "commons-io", "2.4", null, null, null, null, null, null ) );
        gavs.addGAVDetailDTO( new GAVDetailDTO( "org.json", "json", "20231013", null, null, null, null, null, null ) );
        gavs.addGAVDetailDTO( new GAVDetailDTO( "org.example", "unknown", "1", null, null, null, null, null, null ) );
        long before = System.currentTimeMillis();
        // The answers are read by position, matching the four queries in the order they were
        // added.
        List<GAVDetailDTO> answers = insight.convertGAVExtras( insight.getGAVExtras( gavs, true ) ).getGAVDetailDTOs();
        // Expected creation time of junit 4.13.2, in epoch milliseconds.
        long junitCreated = 1613174400000L; // 2021-02-13
        long age = answers.get( 0 ).getAge();
        // Age is the current time minus the creation time, so it is bounded by the clock read
        // before and after the query; an exact comparison would depend on timing.
        assertTrue( age >= before - junitCreated && age <= System.currentTimeMillis() - junitCreated );
        assertEquals( Integer.valueOf( 95 ), answers.get( 0 ).getPopularity() );
        // License threat levels: 2 for weak copyleft, 1 for liberal, null when none is known.
        assertEquals( "weak copyleft", Integer.valueOf( 2 ), answers.get( 0 ).getLicenseThreat() );
        assertEquals( "liberal", Integer.valueOf( 1 ), answers.get( 1 ).getLicenseThreat() );
        assertNull( "no threat known", answers.get( 2 ).getLicenseThreat() );
        assertEquals( "4.13.2", answers.get( 0 ).getVersion() );
        assertNull( "alert data is not licensed", answers.get( 1 ).getSecurityAlerts() );
        // The unknown GAV keeps null age and popularity rather than zero.
        assertNull( answers.get( 3 ).getAge() );
        assertNull( answers.get( 3 ).getPopularity() );
    }

    @Test
    public void failedQueriesConvertToEmptyLists()
        throws Exception
    {
        // A canned 500 response built without contacting the server.
        HttpResult failed = TestServices.result( 500, "oops" );
        // For a failed result, both converters return DTOs whose list is null. The same result
        // object can go through both converters.
        assertNull( insight.convertGAVExtras( failed ).getGAVDetailDTOs() );
        assertNull( insight.convertGAExtras( failed ).getGADetailDTOs() );
        // Conversion leaves the failure status of the result readable.
        assertFalse( failed.isSuccess() );
    }

    @Test
    public void gavDetailsSplitDeclaredAndObservedLicenses()
        throws Exception
    {
        // The answer carries separate declared and observed license lists; activation expects one
        // entry in each, a WEAKCOPYLEFT threat and no security details.
        GAVDetails activation = insight.convertGAVDetails( insight.getGAVDetails( new Gav( "javax.activation", "activation", "1.1.1" ) ) );
        assertEquals( "activation", activation.getArtifactId() );
        assertEquals( Arrays.asList( "CDDL-1.0" ), activation.getDeclaredLicenses() );
        assertEquals( Arrays.asList( "GPL-2.0-with-classpath-exception" ), activation.getObservedLicenses() );
        assertEquals( "WEAKCOPYLEFT", activation.getLicenseThreatName() );
        assertTrue( activation.getSecurityDetails().isEmpty() );

        GAVDetails collections = insight.convertGAVDetails( insight.getGAVDetails( new Gav( "commons-collections", "commons-collections", "3.2.1" ) ) );
        // Where no license is known, the list holds the single text "Not Provided", and for
        // org.json so does the threat name.
        assertEquals( Arrays.asList( "Not Provided" ), collections.getObservedLicenses() );
        // The first security detail must be this CVE. Its float severity is compared within 0.001.
        GAVSecurityDetails issue = collections.getSecurityDetails().get( 0 );
        assertEquals( "CVE-2015-7501", issue.getRefid() );
        assertEquals( 9.8f, issue.getSeverity(), 0.001f );
        assertEquals( "https://nvd.nist.gov/vuln/detail/CVE-2015-7501", issue.getUrl() );
        assertEquals( 2, collections.getSecurityDetails().size() );

        GAVDetails json = insight.convertGAVDetails( insight.getGAVDetails( new Gav( "org.json", "json", "20231013" ) ) );
        assertEquals( Arrays.asList( "Not Provided" ), json.getDeclaredLicenses() );
        assertEquals( Arrays.asList( "Not Provided" ), json.getObservedLicenses() );
        assertEquals( "Not Provided", json.getLicenseThreatName() );
    }

    @Test
    public void callsFollowTheGlobalProxySettings()
        throws Exception
    {
        // An empty GA query is enough to make the service send a request.
        GADetailListDTO gas = new GADetailListDTO();
        DefaultRemoteProxySettings proxy = new DefaultRemoteProxySettings();
        proxy.setHostname( "127.0.0.1" );
        // Binding port 0 and closing the socket yields a port that nothing listens on, so a
        // request routed through it must be refused.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            proxy.setPort( socket.getLocalPort() );
        }
        when( storageContext.getRemoteProxySettings() ).thenReturn( proxy );
        // The service reads the proxy settings only when it builds its client, so the client is
        // reset after every change to them.
        insight.resetHttpClient();
        try
        {
            insight.getGAExtras( gas ).close();
            fail( "the proxy nobody listens at was not used" );
        }
        catch ( IOException e )
        {
            // The connection error message is expected to contain "refused".
            assertTrue( e.getMessage(), e.getMessage().contains( "refused" ) );
        }

        // Non-proxy hosts are regular expressions. This one matches the loopback server, so the
        // request goes direct and the empty query is answered with [].
        proxy.setNonProxyHosts( Collections.singleton( "127\\.0\\.0\\.\\d+" ) );
        insight.resetHttpClient();
        assertEquals( "[]", read( insight.getGAExtras( gas ) ) );

        List<String> offered = new ArrayList<String>();
        // An in-process proxy that answers 407 with a Basic challenge until a Proxy-Authorization
        // header arrives, recording every header value it sees, null included.
        HttpServer proxyServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        proxyServer.createContext( "/", exchange -> {
            String credentials = exchange.getRequestHeaders().getFirst( "Proxy-Authorization" );
            offered.add( credentials );
            exchange.getResponseHeaders().set( "Proxy-Authenticate", "Basic realm=\"proxy\"" );
            // A length of -1 sends no body, so a 200 here reaches the client with an empty body.
            exchange.sendResponseHeaders( credentials == null ? 407 : 200, -1 );
            exchange.close();
        } );
        proxyServer.start();
        try
        {
            proxy.setNonProxyHosts( Collections.<String> emptySet() );
            proxy.setPort( proxyServer.getAddress().getPort() );
            proxy.setProxyAuthentication( new UsernamePasswordRemoteAuthenticationSettings( "user", "secret" ) );
            insight.resetHttpClient();
            // The proxy answers 200 itself without forwarding, so the body read is empty.
            assertEquals( "", read( insight.getGAExtras( gas ) ) );
            // The client first tries without credentials and sends a Basic header only after the
            // 407 challenge, giving exactly two requests.
            assertEquals( Arrays.asList( null, "Basic dXNlcjpzZWNyZXQ=" ), offered );
        }
        finally
        {
            // stop(0) shuts the proxy down at once, even when an assertion above failed.
            proxyServer.stop( 0 );
        }
    }

    @Test
    public void clientIsRebuiltWhenTheTimeoutChanges()
        throws Exception
    {
        // Two calls with an unchanged timeout share one client, so the global storage context is
        // read only once.
        insight.getNextRunDeltas( "central" ).close();
        insight.getNextRunDeltas( "central" ).close();
        verify( nexusConfig, times( 1 ) ).getGlobalRemoteStorageContext();
        // Changing the timeout makes the next call build a new client, which reads the context a
        // second time.
        config.setHttpTimeout( 6 );
        insight.getNextRunDeltas( "central" ).close();
        verify( nexusConfig, times( 2 ) ).getGlobalRemoteStorageContext();
    }
}

/*
 * Exercises HealthCheckStatusResource with mocks for the repository registry, task manager and web
 * servers, and with the real configuration, EULA and license services. The registry offers two
 * proxies: release "central" and snapshot "snapshots". GET must list only the release proxy, and
 * its status comes from three inputs together: the configuration flag, whether a scheduled task
 * exists, and whether a report bundle exists. PUT must refuse to enable until the EULA is accepted
 * through a query parameter, then schedule the task and store the flag; disabling stops the task
 * and clears the flag.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusListDTO;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.service.impl.ConfigServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.EulaServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.LicenseServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.TestServices;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.scheduling.ScheduledTask;

public class HealthCheckStatusResourceTest
{
    /**
     * A fresh configuration directory for each test, so enabled flags written by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RepositoryRegistry registry = mock( RepositoryRegistry.class );

    private final HealthCheckTaskManager taskManager = mock( HealthCheckTaskManager.class );

    private final WebServerManager webServers = mock( WebServerManager.class );

    private ConfigServiceImpl config;

    private EulaServiceImpl eula;

    private HealthCheckStatusResource resource;

    @Before
    public void setUp()
        throws Exception
    {
        // The real open-source license service, whose isDetailedReportSupported is always false.
        LicenseServiceImpl license = new LicenseServiceImpl();
        config = TestServices.config( TestServices.nexusConfiguration( tmp.getRoot() ) );
        eula = new EulaServiceImpl( LoggerFactory.getLogger( "test" ) );
        // Clears any acceptance kept by an earlier test, since
        // enablingNeedsTheEulaAndSchedulesTheTask accepts it and getCentral asserts it is not yet
        // accepted.
        eula.clearEula();
        // Two proxies with different policies let getCentral check that the snapshot proxy is left
        // out of the list.
        List<ProxyRepository> proxies =
            Arrays.asList( proxy( "central", RepositoryPolicy.RELEASE ), proxy( "snapshots", RepositoryPolicy.SNAPSHOT ) );
        // Only this registry query is stubbed, so proxies reached any other way would come back as
        // Mockito's empty defaults.
        when( registry.getRepositoriesWithFacet( ProxyRepository.class ) ).thenReturn( proxies );
        resource =
            TestServices.withReferences( new HealthCheckStatusResource( registry, config, taskManager, webServers,
                                                                        Collections.<HealthCheckStatusHook> emptyList(),
                                                                        eula, license, LoggerFactory.getLogger( "test" ) ) );
    }

    /**
     * The policy is reached through adaptToFacet(MavenRepository.class), so the proxy and its
     * Maven view are mocked together.
     */
    private static ProxyRepository proxy( String id, RepositoryPolicy policy )
    {
        ProxyRepository repo = mock( ProxyRepository.class );
        MavenRepository maven = mock( MavenRepository.class );
        when( repo.getId() ).thenReturn( id );
        when( repo.adaptToFacet( MavenRepository.class ) ).thenReturn( maven );
        when( maven.getRepositoryPolicy() ).thenReturn( policy );
        return repo;
    }

    private RepositoryHealthCheckStatusDTO getCentral()
        throws Exception
    {
        Request request = new Request( Method.GET, "http://127.0.0.1:8081/nexus/service/local/healthCheckStatus" );
        request.setRootRef( new org.restlet.data.Reference( "http://127.0.0.1:8081/nexus" ) );
        RepositoryHealthCheckStatusListDTO list =
            (RepositoryHealthCheckStatusListDTO) resource.get( null, request, null, null );
        // Every GET in this class runs before any acceptance, because setUp clears the EULA and
        // the only accepting PUT never calls getCentral.
        assertFalse( list.isEulaAccepted() );
        // Two proxies go in and one comes out; a size other than 1 means the policy filter
        // changed.
        assertEquals( "only the release proxy is listed", 1, list.getRepositories().size() );
        return list.getRepositories().get( 0 );
    }

    @Test
    public void listsReleaseProxiesAsDisabledUntilEnabled()
        throws Exception
    {
        // A fresh configuration has the flag off, so central is disabled and has no summary link.
        RepositoryHealthCheckStatusDTO central = getCentral();
        assertEquals( "central", central.getId() );
        assertEquals( "disabled", central.getStatus() );
        assertNull( central.getHealthCheckSummaryUrl() );
    }

    @Test
    public void enabledWithoutTaskIsReportedDisabledAndConfigurationFixed()
        throws Exception
    {
        // The flag is on, but getTask returns Mockito's null; the resource reports disabled and
        // also turns the stored flag off, as the next assertion checks.
        config.setEnabled( "central", true );
        assertEquals( "disabled", getCentral().getStatus() );
        assertFalse( config.isEnabled( "central" ) );
    }

    @Test
    public void enabledTaskIsAnalyzingUntilTheReportBundleArrives()
        throws Exception
    {
        config.setEnabled( "central", true );
        // With a task, empty bundle properties and bundleExists at Mockito's default false, the
        // status is analyzing.
        when( taskManager.getTask( "central" ) ).thenReturn( (ScheduledTask) mock( ScheduledTask.class ) );
        WebServerService webServer = mock( WebServerService.class );
        when( webServers.getWebServer( "central" ) ).thenReturn( webServer );
        when( webServer.getBundleProperties() ).thenReturn( new Properties() );
        assertEquals( "analyzing", getCentral().getStatus() );

        // Bundle properties issues.security=3 and issues.license=2 become counts 3 and 2; once
        // bundleExists is stubbed true, the status turns to enabled.
        Properties report = new Properties();
        report.setProperty( "issues.security", "3" );
        report.setProperty( "issues.license", "2" );
        when( webServer.getBundleProperties() ).thenReturn( report );
        when( webServer.bundleExists() ).thenReturn( true );
        RepositoryHealthCheckStatusDTO central = getCentral();
        assertEquals( "enabled", central.getStatus() );
        assertEquals( 3, central.getSecurityIssueCount() );
        assertEquals( 2, central.getLicenseIssueCount() );
        // The resource sets the width to 640 once the report exists; the height is not asserted.
        assertEquals( 640, central.getIframeWidth() );
        assertEquals( "http://127.0.0.1:8081/nexus/service/local/healthCheckSummary/central/current/summary.html",
                      central.getHealthCheckSummaryUrl() );
    }

    @Test
    public void enablingNeedsTheEulaAndSchedulesTheTask()
        throws Exception
    {
        RepositoryHealthCheckStatusDTO enable = new RepositoryHealthCheckStatusDTO();
        enable.setId( "central" );
        enable.setStatus( "enabled" );
        String uri = "http://127.0.0.1:8081/nexus/service/local/healthCheckStatus";
        Response refused = new Response( new Request( Method.PUT, uri ) );
        // Without eulaAccepted=true, the PUT returns null, sets 409 Conflict, schedules nothing
        // and leaves the flag off.
        assertNull( resource.put( null, refused.getRequest(), refused, enable ) );
        assertEquals( 409, refused.getStatus().getCode() );
        verify( taskManager, never() ).scheduleTask( "central" );
        assertFalse( config.isEnabled( "central" ) );

        // Accepting through the query parameter makes the PUT return an equal DTO, schedule the
        // task, store the flag and keep the acceptance in the EULA service.
        Response accepted = new Response( new Request( Method.PUT, uri + "?eulaAccepted=true" ) );
        assertEquals( enable, resource.put( null, accepted.getRequest(), accepted, enable ) );
        verify( taskManager ).scheduleTask( "central" );
        assertTrue( config.isEnabled( "central" ) );
        assertTrue( "the acceptance is kept", eula.isEulaAccepted() );

        RepositoryHealthCheckStatusDTO disable = new RepositoryHealthCheckStatusDTO();
        disable.setId( "central" );
        disable.setStatus( "disabled" );
        // Disabling needs no acceptance parameter and works with a null response; it stops the
        // task and clears the flag.
        resource.put( null, new Request( Method.PUT, uri ), null, disable );
        verify( taskManager ).stopTask( "central" );
        assertFalse( config.isEnabled( "central" ) );
    }
}

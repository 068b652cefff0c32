/*
 * Tests HealthCheckEventInspector with mocked collaborators. When Nexus starts, it tidies the task
 * list and then schedules or stops health check tasks repository by repository. When the global
 * HTTP proxy settings change, it resets the InsightService client and leaves the task manager
 * untouched. The repositories come from TestServices.repository and differ only in id, proxy facet
 * and policy.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.impl.TestServices;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mockito.InOrder;
import org.sonatype.nexus.configuration.application.GlobalHttpProxySettings;
import org.sonatype.nexus.configuration.application.events.GlobalHttpProxySettingsChangedEvent;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

public class HealthCheckEventInspectorTest
{
    private final RepositoryRegistry registry = mock( RepositoryRegistry.class );

    private final ConfigService config = mock( ConfigService.class );

    private final HealthCheckTaskManager taskManager = mock( HealthCheckTaskManager.class );

    private final InsightService insight = mock( InsightService.class );

    /**
     * The inspector shares these mocks, so every call it makes can be verified on them.
     */
    private final HealthCheckEventInspector inspector =
        new HealthCheckEventInspector( registry, config, taskManager, insight );

    @Test
    public void startSchedulesEnabledRepositoriesAndStopsTheOthers()
    {
        // Four cases: central is an enabled release proxy, apache a release proxy that is not
        // enabled, snapshots an enabled snapshot proxy, and releases a repository without the
        // proxy facet.
        List<Repository> repositories =
            Arrays.asList( TestServices.repository( "central", true, RepositoryPolicy.RELEASE ),
                           TestServices.repository( "apache", true, RepositoryPolicy.RELEASE ),
                           TestServices.repository( "snapshots", true, RepositoryPolicy.SNAPSHOT ),
                           TestServices.repository( "releases", false, RepositoryPolicy.RELEASE ) );
        when( registry.getRepositories() ).thenReturn( repositories );
        // isEnabled for any id not stubbed here returns Mockito's default, false.
        when( config.isEnabled( "central" ) ).thenReturn( true );
        when( config.isEnabled( "snapshots" ) ).thenReturn( true );
        NexusStartedEvent started = new NexusStartedEvent( this );
        assertTrue( inspector.accepts( started ) );

        inspector.inspect( started );

        InOrder order = inOrder( taskManager );
        // removeDuplicates must run before central is scheduled, which InOrder checks.
        order.verify( taskManager ).removeDuplicates();
        order.verify( taskManager ).scheduleTask( "central" );
        // A release proxy that is not enabled has its task stopped.
        verify( taskManager ).stopTask( "apache" );
        // snapshots is never scheduled although it is enabled, and releases, which is no proxy, is
        // never stopped.
        verify( taskManager, never() ).scheduleTask( "snapshots" );
        verify( taskManager, never() ).stopTask( "releases" );
    }

    @Test
    public void proxySettingsChangeResetsTheInsightClient()
    {
        GlobalHttpProxySettingsChangedEvent changed =
            new GlobalHttpProxySettingsChangedEvent( mock( GlobalHttpProxySettings.class ) );
        assertTrue( inspector.accepts( changed ) );
        inspector.inspect( changed );
        verify( insight ).resetHttpClient();
        // The proxy change touches only the client, never the task manager.
        verifyNoInteractions( taskManager );
        // Adding a repository is not an event this inspector accepts.
        assertFalse( inspector.accepts( new RepositoryRegistryEventAdd( registry, mock( Repository.class ) ) ) );
    }
}

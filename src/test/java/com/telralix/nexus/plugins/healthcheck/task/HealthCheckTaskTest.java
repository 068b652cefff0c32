/*
 * Tests HealthCheckTask, the per-repository task that alternates between uploading a scan and
 * downloading a report. InsightService, the task manager, config, walker and web server are all
 * mocked. The task keeps a state (PUT_SCAN or GET_REPORT) plus the next upload and download times.
 * Each doRun acts on the current state and reschedules the task through updateTaskSchedule with an
 * hourly schedule whose start date is the next action. Tests set the state and times directly, run
 * once, and check the new state and the captured start date. The scan tests feed file items to a
 * real HealthCheckProcessor through the mocked walker and read back the gzipped scan handed to
 * uploadScan.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.util.HashUtils;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.service.impl.NexusIDServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.TestServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.maven.gav.M2GavCalculator;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.scheduling.schedules.HourlySchedule;
import org.sonatype.scheduling.schedules.Schedule;

public class HealthCheckTaskTest
{
    /**
     * One minute in milliseconds, as a long so products such as 60 * MINUTE stay in long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;

    private final InsightService insight = mock( InsightService.class );

    private final HealthCheckTaskManager taskManager = mock( HealthCheckTaskManager.class );

    private final ConfigService config = mock( ConfigService.class );

    private final Walker walker = mock( Walker.class );

    private final RepositoryRegistry registry = mock( RepositoryRegistry.class );

    private final WebServerService webServer = mock( WebServerService.class );

    /**
     * A release proxy named central; its Maven facet mock is stubbed further in setUp.
     */
    private final Repository repo = TestServices.repository( "central", true, RepositoryPolicy.RELEASE );

    private HealthCheckTask task;

    @Before
    public void setUp()
        throws Exception
    {
        WebServerManager webServers = mock( WebServerManager.class );
        // The task obtains the web server for central from this manager.
        when( webServers.addWebServer( "central" ) ).thenReturn( webServer );
        when( registry.getRepository( "central" ) ).thenReturn( repo );
        // adaptToFacet returns the mock created in TestServices.repository, so stubbing it here
        // changes what the task sees.
        MavenRepository maven = repo.adaptToFacet( MavenRepository.class );
        // A real M2 calculator, so walked paths turn into actual Maven coordinates.
        when( maven.getGavCalculator() ).thenReturn( new M2GavCalculator() );
        ContentClass maven2 = mock( ContentClass.class );
        when( maven2.getId() ).thenReturn( "maven2" );
        when( repo.getRepositoryContentClass() ).thenReturn( maven2 );
        // The last argument supplies a HealthCheckProcessor built from real scan components, so
        // the uploaded scan is genuine output.
        task =
            new HealthCheckTask( webServers, insight, taskManager, config, walker, registry,
                                 () -> new HealthCheckProcessor( new Anonymizer(), new ClientScanner(),
                                                                 new ScanWriter(), new NexusIDServiceImpl(),
                                                                 LoggerFactory.getLogger( "test" ) ) );
        // The task acts on the repository named by this parameter.
        task.addParameter( HealthCheckTask.REPO_ID_KEY, "central" );
    }

    /**
     * Captures the schedule passed for central with false and returns its start date; verify fails
     * unless exactly one such update happened.
     */
    private Date scheduledRun()
    {
        ArgumentCaptor<Schedule> schedule = ArgumentCaptor.forClass( Schedule.class );
        verify( taskManager ).updateTaskSchedule( eq( "central" ), schedule.capture(), eq( false ) );
        return ( (HourlySchedule) schedule.getValue() ).getStartDate();
    }

    @Test
    public void firstRunDownloadsADueReportThenWaitsForTheNextScan()
        throws Exception
    {
        // Relaxed JSON with unquoted keys: the next scan is in 3600 s, and the report is due now.
        when( insight.getNextRunDeltas( "central" ) ).thenReturn( TestServices.result( 200, "{nextScanUpload:3600,nextReportDownload:0}" ) );
        when( insight.getHealthCheckBundle( "central" ) ).thenReturn( TestServices.result( 200, "zip" ) );
        // Empty bundle properties are returned after extraction.
        when( webServer.getBundleProperties() ).thenReturn( new java.util.Properties() );

        task.doRun();

        // The bundle is extracted, then the task waits to upload. The schedule starts 3600 s after
        // the answer, so once test time is subtracted it lies between 59 and 60 minutes ahead.
        verify( webServer ).extractBundle( any() );
        assertEquals( HealthCheckTask.State.PUT_SCAN, task.getState() );
        long untilScan = scheduledRun().getTime() - System.currentTimeMillis();
        assertTrue( untilScan > 59 * MINUTE && untilScan <= 60 * MINUTE );
    }

    @Test
    public void dueScanIsWalkedAndUploadedThenTheReportIsAwaited()
        throws Exception
    {
        // Starting in PUT_SCAN with the upload a minute overdue, so this run scans.
        task.setState( HealthCheckTask.State.PUT_SCAN );
        task.setNextUploadTime( new Date( System.currentTimeMillis() - MINUTE ) );
        // Three files of one version: a jar, its POM, and a sources jar with no SHA-1 digest.
        StorageFileItem jar = item( "/org/example/demo/1.0/demo-1.0.jar", "0123456789abcdef0123456789abcdef01234567" );
        StorageFileItem pom = item( "/org/example/demo/1.0/demo-1.0.pom", "fedcba9876543210fedcba9876543210fedcba98" );
        StorageFileItem unhashed = item( "/org/example/demo/1.0/demo-1.0-sources.jar", null );
        // The mocked walker drives the walk by hand: it takes the first processor from the
        // context, calls beforeWalk, then processFileItem for each item, then afterWalk.
        doAnswer( invocation -> {
            WalkerContext context = invocation.getArgument( 0 );
            HealthCheckProcessor processor = (HealthCheckProcessor) context.getProcessors().get( 0 );
            processor.beforeWalk( context );
            for ( StorageFileItem item : new StorageFileItem[] { jar, pom, unhashed } )
            {
                processor.processFileItem( context, item );
            }
            processor.afterWalk( context );
            return null;
        } ).when( walker ).walk( any( WalkerContext.class ) );
        StringBuilder uploaded = new StringBuilder();
        // The scan is read inside the answer, while the task is still inside uploadScan.
        when( insight.uploadScan( eq( "central" ), any( File.class ) ) ).thenAnswer( invocation -> {
            uploaded.append( gunzip( invocation.getArgument( 1 ) ) );
            // The next report is due in 120 s.
            return TestServices.result( 200, "{nextScanUpload:3600,nextReportDownload:120}" );
        } );

        task.doRun();

        String scan = uploaded.toString();
        assertTrue( scan, scan.startsWith( "<scan version=\"1.0\">\n<repository " ) );
        // Only the jar gets a dir element. Its key is the SHA-1 of the item's uid string, its id
        // is the SHA-1 of the maven coordinate string, and lastAccess comes from getLastRequested
        // (1000).
        assertTrue( scan, scan.contains( "<dir key=\"" + HashUtils.hash( "central:/org/example/demo/1.0/demo-1.0.jar", "SHA-1" )
            + "\" sha1=\"0123456789abcdef0123456789abcdef01234567\" lastAccess=\"1000\" id=\""
            + HashUtils.hash( "maven:org.example:demo:jar::1.0", "SHA-1" ) + "\"/>" ) );
        // The POM's digest must not appear, and the sources jar has no digest to show.
        assertFalse( "the POM is left out", scan.contains( "fedcba98" ) );
        // The counts cover all three walked items, with one archive and no snapshots.
        assertTrue( scan, scan.contains( "files=\"3\" archives=\"1\" snapshots=\"0\"/>" ) );
        // scanRate is 0 because the mocked config returns Mockito's default 0 for any int.
        assertTrue( scan, scan.contains( "<property name=\"scanRate\" value=\"0\"/>" ) );
        assertTrue( scan, scan.endsWith( "</configuration>\n</scan>" ) );
        assertEquals( HealthCheckTask.State.GET_REPORT, task.getState() );
        // The report is due 120 s after the answer, so the start date lies between one and two
        // minutes ahead.
        long untilReport = scheduledRun().getTime() - System.currentTimeMillis();
        assertTrue( untilReport > MINUTE && untilReport <= 2 * MINUTE );
    }

    @Test
    public void prematureUploadIsScannedAgainLater()
        throws Exception
    {
        task.setState( HealthCheckTask.State.PUT_SCAN );
        task.setNextUploadTime( new Date( System.currentTimeMillis() - MINUTE ) );
        // This walk calls only beforeWalk, so no file items are scanned.
        doAnswer( invocation -> {
            ( (WalkerContext) invocation.getArgument( 0 ) ).getProcessors().get( 0 ).beforeWalk( invocation.getArgument( 0 ) );
            return null;
        } ).when( walker ).walk( any( WalkerContext.class ) );
        // The answer gives a nextScanUpload of 600 s and no nextReportDownload.
        when( insight.uploadScan( eq( "central" ), any( File.class ) ) ).thenReturn( TestServices.result( 200, "{nextScanUpload:600}" ) );

        task.doRun();

        // Without a report time, the task stays in PUT_SCAN to scan again.
        assertEquals( HealthCheckTask.State.PUT_SCAN, task.getState() );
    }

    @Test
    public void missingReportIsAwaitedThenGivenUpForAnotherScan()
        throws Exception
    {
        // thenAnswer builds a new 404 result for every call, so each doRun gets its own result.
        when( insight.getHealthCheckBundle( "central" ) ).thenAnswer( invocation -> TestServices.result( 404, "" ) );
        // The report is a minute overdue, and the next scan is an hour away.
        task.setState( HealthCheckTask.State.GET_REPORT );
        task.setNextDownloadTime( new Date( System.currentTimeMillis() - MINUTE ) );
        task.setNextUploadTime( new Date( System.currentTimeMillis() + 60 * MINUTE ) );
        task.doRun();
        assertEquals( "a report a minute late is awaited", HealthCheckTask.State.GET_REPORT, task.getState() );

        // Twenty minutes late with the next scan still ahead makes doRun throw, and the state
        // stays GET_REPORT.
        task.setNextDownloadTime( new Date( System.currentTimeMillis() - 20 * MINUTE ) );
        try
        {
            task.doRun();
            fail( "a report 20 minutes late before the next scan is an error" );
        }
        catch ( IOException e )
        {
            assertEquals( HealthCheckTask.State.GET_REPORT, task.getState() );
        }

        // Once the upload time has passed, the missing report is given up and the task returns to
        // PUT_SCAN, although the download is still overdue.
        task.setNextUploadTime( new Date( System.currentTimeMillis() - MINUTE ) );
        task.doRun();
        assertEquals( HealthCheckTask.State.PUT_SCAN, task.getState() );
    }

    @Test
    public void deletedRepositoryDisablesAndStopsItsTask()
        throws Exception
    {
        // getRepository throwing stands for a repository that has been removed.
        when( registry.getRepository( "central" ) ).thenThrow( new NoSuchRepositoryException( "central" ) );
        task.doRun();
        // The task disables central in the config and stops its own task, and doRun returns
        // without throwing.
        verify( config ).setEnabled( "central", false );
        verify( taskManager ).stopTask( "central" );
    }

    /**
     * A mocked file item with a SHA-1 digest attribute (null when absent), a uid whose path is
     * given and whose string is "central:" plus that path, and a last requested time of 1000.
     */
    private StorageFileItem item( String path, String sha1 )
    {
        StorageFileItem item = mock( StorageFileItem.class );
        Attributes attributes = mock( Attributes.class );
        when( item.getRepositoryItemAttributes() ).thenReturn( attributes );
        when( attributes.get( "digest.sha1" ) ).thenReturn( sha1 );
        RepositoryItemUid uid = mock( RepositoryItemUid.class );
        when( uid.getPath() ).thenReturn( path );
        when( uid.toString() ).thenReturn( "central:" + path );
        when( item.getRepositoryItemUid() ).thenReturn( uid );
        when( item.getLastRequested() ).thenReturn( 1000L );
        return item;
    }

    private static String gunzip( File file )
        throws IOException
    {
        // Reads the whole gzipped file and decodes it as UTF-8 text.
        try ( GZIPInputStream in = new GZIPInputStream( new FileInputStream( file ) ) )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo( out );
            return out.toString( StandardCharsets.UTF_8 );
        }
    }
}

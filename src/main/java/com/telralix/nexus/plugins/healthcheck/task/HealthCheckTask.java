/*
 * Runs a per-repository scheduled job that cycles between scanning a release Maven proxy
 * repository into a gzip-compressed XML file, uploading that scan to Insight, and downloading the
 * resulting report bundle into the repository's web server. Insight returns the seconds until the
 * next scan upload and the next report download, and these are turned into absolute due times. The
 * state and the due times live in fields that carry over between runs of the same instance, and
 * each completed run reschedules itself for the due time of its new state. An AtomicBoolean keeps
 * overlapping runs from touching those fields at once. A repository that is gone or no longer
 * supported gets its configuration disabled and its task stopped.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.FixedRateWalkerThrottleController;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerException;
import org.sonatype.nexus.proxy.walker.WalkerThrottleController;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.nexus.util.LinearNumberSequence;
import org.sonatype.scheduling.SchedulerTask;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.TaskUtil;
import org.sonatype.scheduling.schedules.HourlySchedule;

/**
 * A task to scan and upload a repository or otherwise download and publish the corresponding health check report. The
 * task adjusts its execution schedule according to the scan upload and report download times reported by Insight.
 */
@Named( HealthCheckTask.TASK_TYPE )
@Typed( SchedulerTask.class )
public class HealthCheckTask
    extends AbstractNexusTask<Object>
{

    /**
     * HealthCheckTaskDescriptor builds its component name and id from this value, so the two must
     * stay in step.
     */
    static final String TASK_TYPE = "HealthCheckTask";

    /**
     * Task parameter that holds the id of the repository this task serves; getRepositoryId reads
     * it.
     */
    public static final String REPO_ID_KEY = "repoId";

    /**
     * Phase of the scan/report cycle, kept across runs.
     */
    enum State
    {

        /**
         * Held only until the first run has queried Insight's schedule and picked one of the other
         * two states.
         */
        INIT,

        /**
         * Next step is to scan and upload once nextUploadTime is reached.
         */
        PUT_SCAN,

        /**
         * Next step is to download the report once nextDownloadTime is reached.
         */
        GET_REPORT;

    }

    /**
     * Set for the duration of doRun so that a concurrent invocation returns at once instead of
     * sharing the mutable fields below.
     */
    private final AtomicBoolean running;

    private State state = State.INIT;

    /**
     * now is refreshed at the start of each run and again whenever Insight answers. The two due
     * times are absolute, computed from Insight's relative seconds, and nextDownloadTime is null
     * after an upload whose reply carried no download time.
     */
    private Date now, nextUploadTime, nextDownloadTime;

    /**
     * Set by forceDeltaCheck and cleared by the next run that finds its repository, so one request
     * causes at most one extra schedule query.
     */
    private boolean forceDeltaCheck;

    private final WebServerManager webServerManager;

    /**
     * Obtained lazily from webServerManager on the first run that finds the repository.
     */
    private WebServerService webServer;

    private final InsightService insight;

    private final HealthCheckTaskManager taskManager;

    private final ConfigService config;

    private final Walker walker;

    private final RepositoryRegistry repoRegistry;

    /**
     * A fresh processor is taken for each scan; the same instance is later asked whether it
     * started.
     */
    private final Provider<HealthCheckProcessor> rhcProcessorProvider;

    /**
     * Creates a new instance of this task with the specified components. The web server for the repository associated
     * with this task is obtained from the specified {@link WebServerManager} during task execution.
     *
     * @param webServerManager The web server manager to obtain the web server for this task from, must not be
     *            {@code null}.
     * @param insight The service to contact the Insight server, must not be {@code null}.
     * @param taskManager The task manager to update this task's schedule with, must not be {@code null}.
     * @param config The configuration service to use, must not be {@code null}.
     * @param walker The service to walk the repository with, must not be {@code null}.
     * @param reg The repository registry to query repositories with, must not be {@code null}.
     * @param rhcProcessorProvider The provider of the repository item processor to use, must not be {@code null}.
     */
    @Inject
    public HealthCheckTask( WebServerManager webServerManager, InsightService insight, HealthCheckTaskManager taskManager,
                            ConfigService config, Walker walker, RepositoryRegistry reg,
                            Provider<HealthCheckProcessor> rhcProcessorProvider )
    {
        this.webServerManager = webServerManager;
        this.insight = insight;
        this.taskManager = taskManager;
        this.config = config;
        this.walker = walker;
        this.repoRegistry = reg;
        this.rhcProcessorProvider = rhcProcessorProvider;
        running = new AtomicBoolean();
    }

    public boolean isExposed()
    {
        return true;
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // Only the caller that flips the flag from false to true runs. The finally block clears it
        // even when the run throws, so a failure never blocks later runs.
        if ( running.compareAndSet( false, true ) )
        {
            try
            {
                return doRunSafe();
            }
            finally
            {
                running.set( false );
            }
        }
        else
        {
            logger.debug( "Health check for repository {} already running", getRepositoryId() );
            return null;
        }
    }

    /**
     * Performs one step of the cycle: it checks the repository, aligns with Insight's schedule
     * when needed, then does at most one scan/upload or one download, and finally reschedules. Any
     * exception skips updateSchedule, so the task keeps its previous schedule.
     */
    private Object doRunSafe()
        throws Exception
    {
        String repoId = getRepositoryId();

        Repository repo = getRepository( repoId );
        // Covers both an unknown id and a repository that fails isSupported; the task then
        // disables itself instead of rescheduling.
        if ( repo == null )
        {
            logger.debug( "Stopping task on deleted/unsupported repository {}", repoId );
            config.setEnabled( repoId, false );
            taskManager.stopTask( repoId );
            return null;
        }

        now = new Date();
        logger.debug( "state = {}, forceDeltaCheck = {}, next report = {}, next scan = {}", state, forceDeltaCheck,
                      nextDownloadTime, nextUploadTime );

        if ( webServer == null )
        {
            webServer = webServerManager.addWebServer( repoId );
        }

        boolean deltasChecked = false;
        if ( State.INIT.equals( state ) )
        {
            // No previous schedule info available, need to align to the appropriate schedule
            doDeltaCheck( repoId );
            // Example: no bundle is published, the report is due in 10 minutes and the scan in 6
            // hours, so the run starts with GET_REPORT. A published bundle or a null download time
            // leads to scanning first.
            if ( !webServer.bundleExists() && nextDownloadTime != null && nextDownloadTime.before( nextUploadTime ) )
            {
                // A health check report is due before the next scan, so we start with downloading that report.
                state = State.GET_REPORT;
            }
            else
            {
                // We have to scan/upload first.
                state = State.PUT_SCAN;
            }
            deltasChecked = true;
        }
        else if ( forceDeltaCheck )
        {
            // Re-check the schedule on request.
            doDeltaCheck( repoId );
            deltasChecked = true;
        }
        // Cleared whether or not the request was honoured in this run, since the INIT branch
        // already queried the schedule.
        forceDeltaCheck = false;

        switch ( state )
        {
            case PUT_SCAN:
                // Skipped when the schedule was already fetched in this run, to avoid a second
                // Insight call.
                if ( now.before( nextUploadTime ) && !deltasChecked )
                {
                    // Not yet time to scan, refresh the schedule.
                    doDeltaCheck( repoId );
                }
                if ( now.before( nextUploadTime ) )
                {
                    // Not yet time to scan, make sure a report is published.
                    if ( !webServer.bundleExists() )
                    {
                        doDownload( repoId );
                    }
                }
                else
                {
                    // doScan creates the file and doUpload deletes it. The state moves on only
                    // when Insight supplied a report time; otherwise it stays PUT_SCAN and retries
                    // at the refreshed upload time.
                    if ( doUpload( repo, doScan( repo ) ) )
                    {
                        state = State.GET_REPORT;
                    }
                }
                break;
            case GET_REPORT:
                if ( now.before( nextDownloadTime ) && !deltasChecked )
                {
                    // We have scanned and uploaded, now we check for the next schedule again.
                    doDeltaCheck( repoId );
                }
                // A 404 from Insight makes doDownload return false, which leaves the state as it
                // is unless the report is long overdue.
                if ( !now.before( nextDownloadTime ) )
                {
                    // Milliseconds past the report's due time, used below to decide when to stop
                    // waiting for it.
                    long overdue = now.getTime() - nextDownloadTime.getTime();
                    if ( doDownload( repoId ) )
                    {
                        state = State.PUT_SCAN;

                        // A bundle may carry an errorMessage property instead of a report; the
                        // empty default marks a real report.
                        String error = webServer.getBundleProperties().getProperty( "errorMessage", "" );
                        if ( error.length() > 0 )
                        {
                            logger.warn( "Received no health check report for repository {}: {}", repoId, error );
                        }
                        else
                        {
                            logger.info( "Received health check report for repository {}", repoId );
                        }
                    }
                    else if ( overdue >= 15 * 60 * 1000L )
                    {
                        // Reached after a 404 that came at least 15 minutes late. Example: due at
                        // 10:00 and now 10:20 gives 1,200,000 ms, which is at least 900,000. While
                        // the next scan is still ahead the run fails; once it is due the cycle
                        // falls back to a new scan.
                        if ( now.before( nextUploadTime ) )
                        {
                            throw new IOException( "Failed to download health check report for repository " + repoId
                                + ", " + overdue / 1000 / 60 + " minutes overdue" );
                        }
                        state = State.PUT_SCAN;
                        logger.debug( "Received no health check report for repository {}, retrying with another scan",
                                      repoId );
                    }
                }
                break;
            default:
                // INIT cannot get here because the alignment branch above always replaces it.
                throw new IllegalStateException( "illegal task state " + state );
        }

        // With GET_REPORT overdue by less than 15 minutes, nextDownloadTime is already past, so
        // updateSchedule retries about 5 seconds later.
        updateSchedule();

        return null;
    }

    /**
     * Walks the repository from the root and the processor writes UTF-8 XML, gzip-compressed, into
     * a temp file. The file is returned to the caller, who must delete it; on any exception this
     * method deletes it first.
     */
    private File doScan( Repository repo )
        throws Exception
    {
        long start = System.currentTimeMillis();

        int scanRate = config.getScanRate();

        ResourceStoreRequest request = new ResourceStoreRequest( "/", true );
        // A positive rate throttles the walk with a fixed-rate controller; zero or a negative rate
        // walks unthrottled.
        if ( scanRate > 0 )
        {
            FixedRateWalkerThrottleController controller =
                new FixedRateWalkerThrottleController( scanRate, new LinearNumberSequence( 0, 1, 1, 0 ) );
            request.getRequestContext().put( WalkerThrottleController.CONTEXT_KEY, controller );
        }

        WalkerContext wc = new DefaultWalkerContext( repo, request );
        HealthCheckProcessor rhcProcessor = rhcProcessorProvider.get();
        wc.getProcessors().add( rhcProcessor );

        File tmpFile = File.createTempFile( "healthcheck", ".xml.gz" );
        try
        {
            Writer writer = null;
            try
            {
                OutputStream out =
                    new GZIPOutputStream( new BufferedOutputStream( new FileOutputStream( tmpFile ), 32 * 1024 ) );
                writer = new OutputStreamWriter( out, "UTF-8" );

                // The processor takes both its output writer and the scan rate from the walker
                // context.
                wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_WRITER, writer );
                wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_RATE, scanRate );

                walker.walk( wc );
                // A processor that never started means the walk found no repository to scan.
                if ( !rhcProcessor.isStarted() )
                {
                    // repository was removed while scanning
                    throw new TaskInterruptedException( new RepositoryNotAvailableException( repo ) );
                }

                // A cause the walker recorded is rethrown with its own type where possible; any
                // other Throwable is wrapped.
                Throwable t = wc.getStopCause();
                if ( t instanceof Exception )
                {
                    throw (Exception) t;
                }
                else if ( t instanceof Error )
                {
                    throw (Error) t;
                }
                else if ( t != null )
                {
                    throw new IllegalStateException( t );
                }

                // Closing finishes the GZIP trailer; a failure here fails the scan instead of passing
                // on a truncated archive.
                writer.close();
            }
            catch ( WalkerException e )
            {
                if ( e.getCause() instanceof RepositoryNotAvailableException )
                {
                    // repository was removed while scanning
                    throw new TaskInterruptedException( e.getCause() );
                }
                throw e;
            }
            finally
            {
                // Releases the file when the scan failed; after a complete scan the writer is already
                // closed.
                IOUtils.closeQuietly( writer );
            }

            // A copy is kept beside the temp file under a per-repository name. A failed copy is
            // only logged, and the upload goes ahead.
            File permFile = new File( tmpFile.getParent(), "healthcheck-" + repo.getId() + ".xml.gz" );
            try
            {
                FileUtils.copyFile( tmpFile, permFile );
            }
            catch ( IOException e )
            {
                logger.warn( "Could not backup health check scan to {}", permFile, e );
            }
        }
        catch ( Exception e )
        {
            // Removes the partial or unused temp file before the exception propagates.
            tmpFile.delete();
            throw e;
        }

        long time = System.currentTimeMillis() - start;
        logger.debug( "Scanned repository {} in {} ms", repo.getId(), time );

        return tmpFile;
    }

    /**
     * Uploads the scan and deletes the file in every case. Returns true only when the reply
     * included a report download time; a failed upload throws an IOException.
     */
    private boolean doUpload( Repository repo, File scanFile )
        throws IOException
    {
        try
        {
            HttpResult result = insight.uploadScan( repo.getId(), scanFile );
            try
            {
                if ( !result.isSuccess() )
                {
                    throw new IOException( "Failed to upload health check scan for repository " + repo.getId()
                        + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
                }
                // Passing true makes a missing report time null out nextDownloadTime, which the
                // return value below relies on.
                updateTimesFromResult( result, true );
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            scanFile.delete();
        }

        return nextDownloadTime != null;
    }

    /**
     * Asks Insight for the current deltas and updates both due times. A non-success status becomes
     * an IOException, so the run ends without rescheduling.
     */
    private void doDeltaCheck( String repositoryId )
        throws IOException
    {
        HttpResult result = insight.getNextRunDeltas( repositoryId );
        try
        {
            if ( !result.isSuccess() )
            {
                throw new IOException( "Failed to determine health check interval for repository " + repositoryId
                    + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
            }
            // Passing false keeps the previous nextDownloadTime when the reply has no report time.
            updateTimesFromResult( result, false );
        }
        finally
        {
            result.close();
        }

    }

    /**
     * Parses the reply body as JSON and turns the relative seconds into absolute dates. Example:
     * nextScanUpload 3600 read at time T gives T + 3,600,000 ms. A missing or invalid
     * nextScanUpload is an IOException, while a missing nextReportDownload is nulled only when
     * expectDownloadTime is set.
     */
    private void updateTimesFromResult( HttpResult result, boolean expectDownloadTime )
        throws IOException
    {
        long now = System.currentTimeMillis();
        // Refreshes the run's now as well, so the comparisons in doRunSafe use the time of the
        // reply.
        this.now = new Date( now );

        JSONObject obj;
        try
        {
            obj = new JSONObject( IOUtils.toString( result.getInputStream(), "UTF-8" ) );
        }
        catch ( JSONException e )
        {
            throw new IOException( "Invalid response from Insight: " + e.getMessage(), e );
        }

        try
        {
            nextUploadTime = new Date( now + obj.getLong( "nextScanUpload" ) * 1000 );
        }
        catch ( JSONException e )
        {
            throw new IOException( "Invalid response from Insight: " + e.getMessage(), e );
        }

        try
        {
            nextDownloadTime = new Date( now + obj.getLong( "nextReportDownload" ) * 1000 );
        }
        catch ( JSONException e )
        {
            if ( expectDownloadTime )
            {
                nextDownloadTime = null;
                logger.warn( "Health check scan was uploaded prematurely, retrying later" );
            }
        }
    }

    /**
     * A 404 means no report is available yet and returns false. Any other non-success status
     * throws. On success the bundle is extracted into the web server, which doRunSafe has already
     * set.
     */
    private boolean doDownload( String repositoryId )
        throws IOException
    {
        HttpResult result = insight.getHealthCheckBundle( repositoryId );
        try
        {
            if ( result.getStatusCode() == 404 )
            {
                return false;
            }
            if ( !result.isSuccess() )
            {
                throw new IOException( "Failed to download health check report for repository " + repositoryId
                    + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
            }
            webServer.extractBundle( result.getInputStream() );
        }
        finally
        {
            result.close();
        }

        return true;
    }

    /**
     * Picks the due time that belongs to the current state and moves the task's schedule to it.
     */
    private void updateSchedule()
    {
        // Stops here when the task has been interrupted, before the schedule is changed.
        TaskUtil.checkInterruption();

        Date nextTime;

        switch ( state )
        {
            case PUT_SCAN:
                nextTime = nextUploadTime;
                break;
            case GET_REPORT:
                nextTime = nextDownloadTime;
                break;
            default:
                throw new IllegalStateException( "illegal task state " + state );
        }

        long now = System.currentTimeMillis();

        // No known due time, such as after a premature upload, makes the task retry in 5 minutes.
        if ( nextTime == null )
        {
            nextTime = new Date( now + 5 * 60 * 1000L );
        }

        // Keeps the next run at least 5 seconds in the future, so a past due time still produces a
        // valid schedule.
        nextTime = new Date( Math.max( nextTime.getTime(), System.currentTimeMillis() + 5L * 1000L ) );

        logger.debug( "state = {}, next run = {}, next report = {}, next scan = {}", state, nextTime, nextDownloadTime,
                      nextUploadTime );
        // Builds an hourly schedule that starts at nextTime and has no end date.
        taskManager.updateTaskSchedule( getRepositoryId(), new HourlySchedule( nextTime, null ), false );
    }

    @Override
    protected String getAction()
    {
        return "Health Check Management for Repository " + getRepositoryId();
    }

    @Override
    protected String getMessage()
    {
        return "Health Check Management for Repository " + getRepositoryId();
    }

    public String getRepositoryId()
    {
        return getParameter( REPO_ID_KEY );
    }

    /**
     * Returns null for an unknown id or an unsupported repository, so both cases share the stop
     * path in doRunSafe.
     */
    private Repository getRepository( String repositoryId )
    {
        try
        {
            Repository repo = repoRegistry.getRepository( repositoryId );
            if ( isSupported( repo ) )
            {
                return repo;
            }
        }
        catch ( NoSuchRepositoryException e )
        {
            // ignore
        }

        return null;
    }

    /**
     * Only sets a flag; the extra schedule query happens on the task's next run.
     */
    public void forceDeltaCheck()
    {
        forceDeltaCheck = true;
    }

    /**
     * Package-private accessors that read or set the state and the due times directly, without
     * asking Insight.
     */
    State getState()
    {
        return state;
    }

    void setState( State state )
    {
        this.state = state;
    }

    void setNextUploadTime( Date nextUploadTime )
    {
        this.nextUploadTime = nextUploadTime;
    }

    void setNextDownloadTime( Date nextDownloadTime )
    {
        this.nextDownloadTime = nextDownloadTime;
    }

    /**
     * Accepts only repositories that have the proxy facet, adapt to a Maven repository and use the
     * release policy. The argument must not be null.
     */
    public static boolean isSupported( Repository repo )
    {
        if ( !repo.getRepositoryKind().isFacetAvailable( ProxyRepository.class ) )
        {
            return false;
        }

        MavenRepository mavenRepo = repo.adaptToFacet( MavenRepository.class );
        if ( mavenRepo == null )
        {
            return false;
        }

        return RepositoryPolicy.RELEASE.equals( mavenRepo.getRepositoryPolicy() );
    }

}

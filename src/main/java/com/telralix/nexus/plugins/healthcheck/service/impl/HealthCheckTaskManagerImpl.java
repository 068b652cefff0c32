/*
 * Keeps one scheduled Nexus health check task per repository and pairs it with that repository's
 * web server. Lookups first try a cached task ID and then scan every scheduled task for a
 * HealthCheckTask whose repository parameter matches, caching the ID of the match. Scheduling,
 * stopping and lookups synchronize on the cache map, and the lock is reentrant, so scheduleTask
 * and stopTask can call getTask inside it. Refreshing and duplicate removal work directly on the
 * scheduler's task list and leave the cache alone.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.scheduling.NexusTask;
import org.sonatype.scheduling.NoSuchTaskException;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.HourlySchedule;
import org.sonatype.scheduling.schedules.Schedule;

@Named
@Singleton
public class HealthCheckTaskManagerImpl
    implements HealthCheckTaskManager
{
    private final NexusScheduler nexusScheduler;

    private final WebServerManager webServerManager;

    private final InsightService insight;

    private final Logger logger;

    /**
     * Caches the repository ID to scheduler task ID mapping. An entry may go stale; getTaskInMem
     * drops it when the scheduler no longer knows the ID.
     */
    private final Map<String, String> repoIdTaskIdMap = new HashMap<String, String>();

    /**
     * @param nexusScheduler The internal scheduler service, must not be <code>null</code>.
     * @param webServerManager The web server manager, must not be <code>null</code>.
     * @param insight The remote query service for Nexus Insight, must not be <code>null</code>.
     * @param logger The logger, must not be <code>null</code>.
     */
    @Inject
    public HealthCheckTaskManagerImpl( NexusScheduler nexusScheduler, WebServerManager webServerManager,
                                       InsightService insight, Logger logger )
    {
        this.nexusScheduler = nexusScheduler;
        this.webServerManager = webServerManager;
        this.insight = insight;
        this.logger = logger;
    }

    /**
     * Returns the first matching task in the scheduler's iteration order, and leaves the cache
     * untouched when nothing matches.
     */
    public ScheduledTask<?> getTask( String repositoryId )
    {
        synchronized ( repoIdTaskIdMap )
        {
            ScheduledTask<?> task = getTaskInMem( repositoryId );
            if ( task != null )
            {
                return task;
            }

            Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();
            for ( List<ScheduledTask<?>> taskList : taskLists.values() )
            {
                for ( Iterator<ScheduledTask<?>> taskIterator = taskList.iterator(); taskIterator.hasNext(); )
                {
                    ScheduledTask<?> taskItem = taskIterator.next();
                    if ( taskItem.getTask() instanceof HealthCheckTask )
                    {
                        if ( repositoryId.equals( taskItem.getTaskParams().get( HealthCheckTask.REPO_ID_KEY ) ) )
                        {
                            repoIdTaskIdMap.put( repositoryId, taskItem.getId() );
                            return taskItem;
                        }
                    }
                }
            }
            return null;
        }
    }

    private ScheduledTask<?> getTaskInMem( String repositoryId )
    {
        try
        {
            String taskId = repoIdTaskIdMap.get( repositoryId );
            if ( taskId == null )
            {
                return null;
            }

            return nexusScheduler.getTaskById( taskId );
        }
        catch ( NoSuchTaskException e )
        {
            // The task is gone from the scheduler, so the stale entry is removed and the caller
            // falls through to a full scan.
            repoIdTaskIdMap.remove( repositoryId );
            return null;
        }
    }

    /**
     * Reuses an existing task when one exists, whether cached or found by scan, and otherwise
     * creates a new one. Either way the web server is registered and the returned task is never
     * null.
     */
    public ScheduledTask<?> scheduleTask( String repositoryId )
    {
        synchronized ( repoIdTaskIdMap )
        {
            ScheduledTask<?> task = getTaskInMem( repositoryId );
            if ( task != null )
            {
                return task;
            }

            task = getTask( repositoryId );

            // The first run starts five seconds from now and repeats hourly with a null end date;
            // a call at 12:00:00 runs at 12:00:05, 13:00:05 and so on.
            Calendar cal = Calendar.getInstance();
            cal.add( Calendar.SECOND, 5 );
            Date start = cal.getTime();

            Schedule schedule = new HourlySchedule( start, null );

            if ( task != null )
            {
                // getTask has already cached this task's ID, so only the schedule needs replacing;
                // reset recomputes the next run from the new start time.
                updateTaskSchedule( repositoryId, schedule, true );
            }
            else
            {
                NexusTask<?> nexusTask = nexusScheduler.createTaskInstance( HealthCheckTask.class );
                nexusTask.addParameter( HealthCheckTask.REPO_ID_KEY, repositoryId );

                task = nexusScheduler.schedule( "Health Check: " + repositoryId, nexusTask, schedule );

                logger.debug( "Starting task '{}'", task.getName() );

                repoIdTaskIdMap.put( repositoryId, task.getId() );
            }

            webServerManager.addWebServer( repositoryId );

            logger.info( "Enabled health check for repository {}", repositoryId );

            return task;
        }
    }

    public void stopTask( String repositoryId )
    {
        synchronized ( repoIdTaskIdMap )
        {
            ScheduledTask<?> task = getTask( repositoryId );
            if ( task != null )
            {
                logger.debug( "Stopping task '{}'", task.getName() );

                // The cache entry is dropped before the remote call, so a failed unsubscription
                // still leaves the task cancelled and its web server removed.
                repoIdTaskIdMap.remove( repositoryId );

                try
                {
                    insight.disableScan( repositoryId );
                }
                catch ( IOException e )
                {
                    logger.warn( "Unable to unsubscribe health check for repository {}", repositoryId, e );
                }

                task.cancel();

                webServerManager.removeWebServer( repositoryId );

                logger.info( "Disabled health check for repository {}", repositoryId );
            }
        }
    }

    public void updateTaskSchedule( String repositoryId, Schedule schedule, boolean reset )
    {
        ScheduledTask<?> task = getTask( repositoryId );
        if ( task != null )
        {
            updateTaskSchedule( task, schedule, reset );
        }
    }

    /**
     * The task's schedule is set before the scheduler is told to update it, so the scheduler picks
     * up the new one. Resetting afterwards forces the next run to follow the new schedule even if
     * the old next run lay in the future.
     */
    private void updateTaskSchedule( ScheduledTask<?> task, Schedule schedule, boolean reset )
    {
        logger.debug( "Updating schedule of task '{}'", task.getName() );

        task.setSchedule( schedule );
        nexusScheduler.updateSchedule( task );

        if ( reset )
        {
            task.reset();
        }
    }

    public void refreshTaskSchedules()
    {
        Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();

        // Every health check task gets the same start, ten seconds from now; a call at 12:00:00
        // runs them all at 12:00:10 and then hourly.
        Date next = new Date( System.currentTimeMillis() + 10 * 1000L );

        for ( List<ScheduledTask<?>> taskList : taskLists.values() )
        {
            for ( ScheduledTask<?> taskItem : taskList )
            {
                if ( taskItem.getTask() instanceof HealthCheckTask )
                {
                    ( (HealthCheckTask) taskItem.getTask() ).forceDeltaCheck();
                    updateTaskSchedule( taskItem, new HourlySchedule( next, null ), true );
                }
            }
        }
    }

    public void removeDuplicates()
    {
        Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();

        Map<String, Object> tasksByRepoId = new HashMap<String, Object>();

        for ( List<ScheduledTask<?>> tasks : taskLists.values() )
        {
            for ( ScheduledTask<?> task : tasks )
            {
                if ( task.getTask() instanceof HealthCheckTask )
                {
                    // Map.put returns the earlier task for the same repository ID, so every task
                    // after the first one met in iteration order is cancelled. With three tasks
                    // for one repository, the second and third are cancelled.
                    if ( tasksByRepoId.put( task.getTaskParams().get( HealthCheckTask.REPO_ID_KEY ), task ) != null )
                    {
                        logger.debug( "Stopping duplicate task '{}'", task.getName() );

                        task.cancel();
                    }
                }
            }
        }
    }

}

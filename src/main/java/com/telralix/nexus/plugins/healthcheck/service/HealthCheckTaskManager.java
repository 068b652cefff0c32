package com.telralix.nexus.plugins.healthcheck.service;

import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.Schedule;

/**
 * Manages the tasks for scanning repositories for vulnerable components.
 */
public interface HealthCheckTaskManager
{
    /**
     * Gets the task used to schedule the scans for the specified repository. Note: This method gets tasks that have
     * been scheduled only but are not necessarily running yet and may never start (e.g. when using the "once" schedule
     * without a valid "RunAt" time).
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     * @return The corresponding task or <code>null</code> if none.
     */
    ScheduledTask<?> getTask( String repositoryId );

    /**
     * Schedules a task for scanning the specified repository.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     * @return The scheduled task, never <code>null</code>.
     */
    ScheduledTask<?> scheduleTask( String repositoryId );

    /**
     * Cancels the task for scanning the specified repository.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     */
    void stopTask( String repositoryId );

    /**
     * Updates the schedule for the health check task scanning the specified repository.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     * @param schedule The new schedule for the task, must not be <code>null</code>.
     * @param reset A flag whether to reset the timestamp of the next scheduled run when updating the schedule. If
     *            <code>false</code>, the next run will only be rescheduled if the original time was in the past. Else
     *            the task will be scheduled according to the new schedule in any case (e.g. when switching to a
     *            schedule with faster repeats).
     */
    void updateTaskSchedule( String repositoryId, Schedule schedule, boolean reset );

    /**
     * Forces a delta check on all health check tasks, then updates their schedules to run within the next few
     * seconds. This method should only be used after the data accessed by the scans have changed so as to force a
     * re-scan of components.
     */
    void refreshTaskSchedules();

    /**
     * Cancels health check tasks that scan the same repository as another health check task.
     */
    void removeDuplicates();
}

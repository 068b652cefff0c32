/*
 * Describes the health check task type to the scheduler under the same id as HealthCheckTask. It
 * gives the task a display name and reports it as not exposed.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import javax.enterprise.inject.Typed;
import javax.inject.Named;

import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.nexus.tasks.descriptors.ScheduledTaskDescriptor;

@Named( HealthCheckTask.TASK_TYPE + "Descriptor" )
@Typed( ScheduledTaskDescriptor.class )
public class HealthCheckTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{

    public String getId()
    {
        return HealthCheckTask.TASK_TYPE;
    }

    public String getName()
    {
        return "Check for new report availability";
    }

    public boolean isExposed()
    {
        return false;
    }

}

/*
 * Keeps health check scheduling in line with configuration and resets the insight HTTP client when
 * connection settings change. accepts admits three event types and inspect branches on those same
 * types. At startup, duplicate tasks are removed first, and then each supported repository is
 * scheduled or stopped according to its enabled flag. A change to the global remote connection
 * settings or the HTTP proxy settings leads to a reset of the insight HTTP client.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.configuration.application.events.GlobalHttpProxySettingsChangedEvent;
import org.sonatype.nexus.configuration.application.events.GlobalRemoteConnectionSettingsChangedEvent;
import org.sonatype.nexus.proxy.events.AbstractEventInspector;
import org.sonatype.nexus.proxy.events.AsynchronousEventInspector;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.Event;

@Named("HealthCheckEventInspector")
public class HealthCheckEventInspector
    extends AbstractEventInspector
    implements EventInspector, AsynchronousEventInspector
{
  private final RepositoryRegistry repoRegistry;

  private final ConfigService config;

  private final HealthCheckTaskManager taskManager;

	private final InsightService insight;

  @Inject
  public HealthCheckEventInspector(RepositoryRegistry repoRegistry, ConfigService config, HealthCheckTaskManager taskManager, InsightService insight)
  {
    this.repoRegistry = repoRegistry;
    this.config = config;
    this.taskManager = taskManager;
    this.insight = insight;
  }

  @Override
  public boolean accepts(Event<?> evt)
  {
    // This list must match the branches in inspect. An event type added here without a branch
    // there would be accepted and then ignored.
    return evt instanceof NexusStartedEvent || evt instanceof GlobalRemoteConnectionSettingsChangedEvent || evt instanceof GlobalHttpProxySettingsChangedEvent;
  }

  @Override
  public void inspect(Event<?> evt)
  {
    if (evt instanceof NexusStartedEvent)
    {
      // Duplicate tasks are removed before the per-repository loop, so scheduleTask and stopTask
      // act on the deduplicated task set.
      taskManager.removeDuplicates();
      for (Repository repo : repoRegistry.getRepositories())
      {
        // Repositories that are not supported are skipped completely: they are neither scheduled
        // nor stopped.
        if (HealthCheckTask.isSupported(repo))
        {
          if (config.isEnabled(repo.getId()))
            taskManager.scheduleTask(repo.getId());
          else
            taskManager.stopTask(repo.getId());
        }
      }
    }
    else if (evt instanceof GlobalRemoteConnectionSettingsChangedEvent || evt instanceof GlobalHttpProxySettingsChangedEvent)
    {
      // Both settings events lead to the same action.
      insight.resetHttpClient();
    }
  }
}

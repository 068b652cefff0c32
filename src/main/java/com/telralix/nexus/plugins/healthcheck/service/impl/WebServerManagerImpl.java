/*
 * Keeps one report web server per repository ID in a concurrent map. addWebServer gets a fresh
 * instance from the provider and initializes it with the shared health-check working directory and
 * the ID. It stores the instance only if no server is registered for that ID; otherwise it returns
 * the registered one. getWebServer looks an entry up, and removeWebServer drops it.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.NexusConfiguration;

/**
 * Manages the per-repository web servers.
 * 
 */
@Named
@Singleton
public class WebServerManagerImpl
    implements WebServerManager
{

    /**
     * The working-directory subfolder passed to every server's initialize, so all repositories
     * share it.
     */
    private static final String WORK_DIR = "health-check";

    private final NexusConfiguration nexusConfig;

    private final Provider<WebServerService> webServerProvider;

    private final Logger logger;

    private final ConcurrentMap<String, WebServerService> webServers;

    @Inject
    public WebServerManagerImpl( NexusConfiguration nexusConfig, Provider<WebServerService> webServerProvider,
                                 Logger logger )
    {
        this.webServers = new ConcurrentHashMap<String, WebServerService>();
        this.nexusConfig = nexusConfig;
        this.webServerProvider = webServerProvider;
        this.logger = logger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebServerService addWebServer( String repositoryId )
    {
        WebServerService webServer = webServerProvider.get();
        webServer.initialize( nexusConfig.getWorkingDirectory( WORK_DIR ), repositoryId );
        // putIfAbsent makes concurrent adds for one ID agree: every caller gets the first stored
        // instance, and a later instance stays unregistered.
        WebServerService previous = webServers.putIfAbsent( repositoryId, webServer );
        if ( previous == null )
        {
            logger.debug( "Started report server for repository {}", repositoryId );
        }
        return ( previous == null ) ? webServer : previous;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebServerService getWebServer( String repositoryId )
    {
        return webServers.get( repositoryId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeWebServer( String repositoryId )
    {
        // Only the map entry is dropped. The log line appears only when an entry existed, so
        // removing an unknown ID is silent.
        if ( webServers.remove( repositoryId ) != null )
        {
            logger.debug( "Stopped report server for repository {}", repositoryId );
        }
    }

}

package com.telralix.nexus.plugins.healthcheck.service.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;

import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;

/**
 * Creates the plug-in's services the way the container does, for tests outside their package.
 */
public class TestServices
{
    public static NexusConfiguration nexusConfiguration( File confDir )
    {
        NexusConfiguration nexusConfig = mock( NexusConfiguration.class );
        when( nexusConfig.getConfigurationDirectory() ).thenReturn( confDir );
        return nexusConfig;
    }

    public static ConfigServiceImpl config( NexusConfiguration nexusConfig )
    {
        return new ConfigServiceImpl( LoggerFactory.getLogger( ConfigServiceImpl.class ), nexusConfig,
                                      new LicenseServiceImpl() );
    }
}

/*
 * Hands a logback configuration to the host's log configuration, read from the classpath at
 * /META-INF/log/logback-healthcheck.xml. getConfiguration builds that path from getName, so
 * changing the name also changes which resource is loaded.
 */
package com.telralix.nexus.plugins.healthcheck.log;

import java.io.InputStream;

import javax.inject.Named;

import org.sonatype.nexus.log.LogConfigurationParticipant;

@Named( "logback-healthcheck" )
public class HealthCheckLogConfigurationParticipant // NOPMD
    implements LogConfigurationParticipant
{

    @Override
    public String getName()
    {
        return "logback-healthcheck.xml";
    }

    @Override
    public InputStream getConfiguration()
    {
        final String resource = "/META-INF/log/" + getName();
        final InputStream is = getClass().getResourceAsStream( resource );
        // A missing resource fails at once with an IllegalStateException rather than passing null
        // back to the caller.
        if ( is == null )
        {
            throw new IllegalStateException( "Could not access " + resource );
        }
        return is;
    }

}

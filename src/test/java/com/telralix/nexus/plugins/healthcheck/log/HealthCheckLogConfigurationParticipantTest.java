/*
 * Reads the logging fragment the participant supplies as UTF-8 text, then checks that it is an
 * included fragment that sets the plug-in's package logger to INFO.
 */
package com.telralix.nexus.plugins.healthcheck.log;

import static org.junit.Assert.assertTrue;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class HealthCheckLogConfigurationParticipantTest
{
    @Test
    public void fragmentSetsThePluginLogger()
        throws Exception
    {
        String fragment = IOUtils.toString( new HealthCheckLogConfigurationParticipant().getConfiguration(), "UTF-8" );
        assertTrue( fragment, fragment.contains( "<included>" )
            && fragment.contains( "<logger name=\"com.telralix.nexus.plugins.healthcheck\" level=\"INFO\"/>" ) );
    }
}

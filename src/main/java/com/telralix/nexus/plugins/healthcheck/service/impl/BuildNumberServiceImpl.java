/*
 * Reads the build number once, in the constructor, from a properties resource on the class path,
 * then gives that same value to every caller. A missing resource or a failed read leaves the
 * number null; no exception escapes.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Reads the build number that the build writes into the plug-in jar.
 */
@Named
@Singleton
public class BuildNumberServiceImpl
    implements BuildNumberService
{
    private static final String BUILD_PROPERTIES = "/META-INF/nexus/healthcheck-build.properties";

    private final String buildNumber;

    public BuildNumberServiceImpl()
    {
        Properties props = new Properties();
        // getResourceAsStream returns null when the resource is absent; the check below then skips
        // loading, so the empty Properties yields a null build number.
        InputStream is = getClass().getResourceAsStream( BUILD_PROPERTIES );
        try
        {
            if ( is != null )
            {
                props.load( is );
            }
        }
        catch ( IOException e )
        {
            // unknown build number
        }
        finally
        {
            // Runs on every path, including after an IOException; closeQuietly accepts null, so an
            // absent resource needs no extra check.
            IOUtils.closeQuietly( is );
        }
        buildNumber = props.getProperty( "buildNumber" );
    }

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }
}

package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.NexusConfiguration;

/**
 * Provides configuration properties for health check.
 */
@Named
@Singleton
public class ConfigServiceImpl
    implements ConfigService, ConfigServiceMXBean
{
    private final Logger logger;

    private final LicenseService license;

    private final File propFile;

    /**
     * Modification time of the file when last loaded or saved; -1 when no file existed, so a newly
     * created file is seen as changed.
     */
    private long propFileTimestamp;

    private long propFileLastScan;

    /**
     * Milliseconds between checks for external edits; a negative value turns off checks unless a
     * sync is forced.
     */
    private long propFileScanInterval;

    private Properties properties = new Properties();

    public static final String FILE_NAME = "healthcheck.properties";

    private static final long DEFAULT_SCAN_INTERVAL = 60 * 1000L;

    private static final int DEFAULT_SCAN_RATE = 100;

    /**
     * Negative value means use the Java runtime's default timeout rather than a configured one.
     */
    private static final int DEFAULT_HTTP_TIMEOUT = -1;

    private static final String SCAN_RATE_PROP = "scan.rate";

    private static final String HTTP_TIMEOUT_PROP = "http.timeout";

    /**
     * Per-repository key template; for repository "central" the key becomes "central.enabled".
     */
    private static final String ENABLED_PROP = "{repoId}.enabled";

    private static final String INSIGHT_URL_PROP = "insight.url";

    /**
     * @param logger The logger, must not be <code>null</code>.
     * @param nexusConfig The Nexus configuration, must not be <code>null</code>.
     * @param license The licensing service provider.
     */
    @SuppressWarnings( "deprecation" )
    @Inject
    ConfigServiceImpl( final Logger logger, final NexusConfiguration nexusConfig, final LicenseService license )
    {
        this.logger = logger;
        this.license = license;

        propFile = new File( nexusConfig.getConfigurationDirectory(), FILE_NAME );
        propFileTimestamp = -1;
        propFileScanInterval = DEFAULT_SCAN_INTERVAL;
        // Starting the scan clock now delays the first lazy re-check by one full interval after
        // the load below.
        propFileLastScan = System.currentTimeMillis();

        loadProperties();

        try
        {
            // Registration failure is only logged, so the service still works without JMX.
            ObjectName jmxRef = ObjectName.getInstance( "com.telralix.nexus.plugins.healthcheck", "name", "Configuration" );
            ManagementFactory.getPlatformMBeanServer().registerMBean( this, jmxRef );
        }
        catch ( Exception e )
        {
            logger.warn( "Could not register JMX bean for health check configuration", e );
        }
    }

    /**
     * Gets the configured insight url or the default value.
     * 
     * @return The insight url.
     */
    public String getInsightUrl()
    {
        syncProperties( false );

        String val = properties.getProperty( INSIGHT_URL_PROP, license.getDefaultInsightUrl() );
        if ( val != null && val.endsWith( "/" ) )
        {
            return val.substring( 0, val.length() - 1 );
        }
        return val;
    }

    /**
     * Sets the insight url.
     * 
     * @param insightUrl The new url.
     */
    public synchronized void setInsightUrl( String insightUrl )
    {
        // Forced sync reloads any external edit first so the save below does not overwrite it.
        syncProperties( true );

        if ( insightUrl == null )
        {
            properties.remove( INSIGHT_URL_PROP );
        }
        else
        {
            properties.put( INSIGHT_URL_PROP, insightUrl );
        }

        saveProperties();
    }

    /**
     * Determines whether health check is enabled.
     * 
     * @param repoId The identifier of the repository, must not be <code>null</code>.
     * @return <code>true</code> if health check is enabled, false otherwise.
     */
    public boolean isEnabled( final String repoId )
    {
        syncProperties( false );

        // Only the exact string "true" enables; a missing key or any other value reads as
        // disabled.
        return "true".equals( properties.get( ENABLED_PROP.replace( "{repoId}", repoId ) ) );
    }

    /**
     * Enables/disables health check for specified repository.
     * 
     * @param repoId The identifier of the repository, must not be <code>null</code>.
     * @param enabled The desired enablement status.
     */
    public synchronized void setEnabled( final String repoId, final boolean enabled )
    {
        syncProperties( true );

        properties.put( ENABLED_PROP.replace( "{repoId}", repoId ), ( enabled ? "true" : "false" ) );

        saveProperties();
    }

    /**
     * Gets the maximum number of files per second to scan.
     * 
     * @return The maximum number of scanned files per second.
     */
    public int getScanRate()
    {
        // Forces a sync on every read, so JMX or file changes take effect without waiting for the
        // scan interval.
        syncProperties( true );

        try
        {
            return Integer.parseInt( properties.getProperty( SCAN_RATE_PROP, Integer.toString( DEFAULT_SCAN_RATE ) ) );
        }
        catch ( NumberFormatException e )
        {
            // A malformed value is not rewritten; the warning repeats on every call until the file
            // is corrected.
            logger.warn( "Invalid scan rate, defaulting to {} files per second", DEFAULT_SCAN_RATE );
            return DEFAULT_SCAN_RATE;
        }
    }

    /**
     * Sets the maximum number of files per second to scan. The setter is exposed via JMX.
     * 
     * @param scanRate The maximum number of scanned files per second.
     */
    public synchronized void setScanRate( int scanRate )
    {
        syncProperties( true );

        properties.setProperty( SCAN_RATE_PROP, Integer.toString( scanRate ) );

        saveProperties();
    }

    /**
     * Gets the timout in seconds of an HTTP connection/socket.
     * 
     * @return The timeout in seconds or {@code 0} if connections should wait infinitely, negated if default value of
     *         Java runtime is used.
     */
    public int getHttpTimeout()
    {
        syncProperties( true );

        try
        {
            return Integer.parseInt( properties.getProperty( HTTP_TIMEOUT_PROP, Integer.toString( DEFAULT_HTTP_TIMEOUT ) ) );
        }
        catch ( NumberFormatException e )
        {
            logger.warn( "Invalid HTTP timeout, defaulting to {} seconds", DEFAULT_HTTP_TIMEOUT );
            return DEFAULT_HTTP_TIMEOUT;
        }
    }

    /**
     * Sets the timout of an HTTP connection/socket. A value of 0 stands for an infinite timeout.
     * 
     * @param httpTimeout The timout in seconds or use negative values for the default value of the Java runtime.
     */
    public synchronized void setHttpTimeout( final int httpTimeout )
    {
        syncProperties( true );

        properties.setProperty( HTTP_TIMEOUT_PROP, Integer.toString( httpTimeout ) );

        saveProperties();
    }

    private synchronized void loadProperties()
    {
        logger.debug( "Loading health check configuration from {}", propFile );

        // Loads into a fresh object and swaps it in afterwards, so a failed read leaves empty
        // properties rather than a partial mix.
        Properties properties = new Properties();

        if ( propFile.isFile() )
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream( propFile );
                properties.load( fis );
            }
            catch ( IOException e )
            {
                logger.error( "Unable to load health check configuration from {}", propFile, e );
            }
            finally
            {
                IOUtils.closeQuietly( fis );
            }

            // The timestamp is recorded even when loading failed, so a broken file is not re-read
            // until it changes again.
            propFileTimestamp = propFile.lastModified();
        }
        else
        {
            propFileTimestamp = -1;
        }

        this.properties = properties;

        try
        {
            // The value is in seconds; "30" gives 30000 ms. A missing key also throws
            // NumberFormatException and falls back to the default.
            propFileScanInterval = 1000 * Integer.parseInt( properties.getProperty( "config.scan.interval" ) );
        }
        catch ( NumberFormatException e )
        {
            propFileScanInterval = DEFAULT_SCAN_INTERVAL;
        }

        logger.debug( "Scan interval for health check configuration: {} ms", propFileScanInterval );
    }

    private synchronized void saveProperties()
    {
        logger.debug( "Saving health check configuration to {}", propFile );

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream( propFile );
            properties.store( fos, "Configuration for Health Check" );
        }
        catch ( IOException e )
        {
            logger.error( "Unable to save health check configuration to {}", propFile, e );
        }
        finally
        {
            IOUtils.closeQuietly( fos );
        }

        // Recording the timestamp of our own write stops the next sync from reloading it as an
        // external change.
        propFileTimestamp = propFile.lastModified();
    }

    private synchronized void syncProperties( boolean forceSync )
    {
        // A forced sync still reloads only if the file's modification time differs from the
        // recorded one.
        if ( forceSync
            || ( ( propFileScanInterval >= 0 ) && ( System.currentTimeMillis() - propFileLastScan ) > propFileScanInterval ) )
        {
            propFileLastScan = System.currentTimeMillis();

            // A deleted file reports 0, which differs from any recorded timestamp, so the
            // properties are reloaded as empty.
            if ( propFile.lastModified() != propFileTimestamp )
            {
                loadProperties();
            }
        }
    }

}

/*
 * Exercises ConfigServiceImpl against a real properties file in a temporary folder: edits to the
 * file, malformed or empty values, and the JMX bean that reads and writes the file. Each write
 * sets the file's modification time explicitly, so later writes are strictly newer than earlier
 * ones.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigServiceImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file goes to the temporary root under ConfigServiceImpl.FILE_NAME, the folder that
     * TestServices.nexusConfiguration reports as the configuration directory.
     */
    private File write( String properties, long modified )
        throws Exception
    {
        File file = new File( tmp.getRoot(), ConfigServiceImpl.FILE_NAME );
        FileUtils.writeStringToFile( file, properties, "UTF-8" );
        file.setLastModified( modified );
        return file;
    }

    @Test
    public void editsArePickedUpAndMalformedNumbersFallBack()
        throws Exception
    {
        // Starting a minute in the past keeps every later modification time (time + 1000, time +
        // 3000) before the current clock.
        long time = System.currentTimeMillis() - 60000;
        write( "insight.url=http://127.0.0.1:1/\nscan.rate=5\nhttp.timeout=7\n", time );
        ConfigServiceImpl config = TestServices.config( TestServices.nexusConfiguration( tmp.getRoot() ) );
        // The trailing slash of the written URL is expected to be dropped.
        assertEquals( "http://127.0.0.1:1", config.getInsightUrl() );
        assertEquals( 5, config.getScanRate() );
        assertEquals( 7, config.getHttpTimeout() );

        write( "insight.url=http://127.0.0.1:2\nscan.rate=fast\nhttp.timeout=\n", time + 1000 );
        // Call order matters here. The URL still has the old value, while getScanRate sees the new
        // file at once and falls back to 100 for "fast". Only after those calls does the URL
        // reflect the new file.
        assertEquals( "not read before the scan interval is over", "http://127.0.0.1:1", config.getInsightUrl() );
        assertEquals( "read at once", 100, config.getScanRate() );
        // An empty http.timeout falls back to -1.
        assertEquals( -1, config.getHttpTimeout() );
        assertEquals( "http://127.0.0.1:2", config.getInsightUrl() );

        write( "", time + 3000 );
        // Called only so the emptied file is picked up before the URL is checked.
        config.getScanRate();
        // With no insight.url at all, the URL is the default of LicenseServiceImpl.
        assertEquals( "the license's default", new LicenseServiceImpl().getDefaultInsightUrl(), config.getInsightUrl() );
    }

    @Test
    public void jmxBeanReadsAndSetsTheFile()
        throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName( "com.telralix.nexus.plugins.healthcheck:name=Configuration" );
        // The platform MBean server lives as long as the JVM, so a bean left by an earlier test is
        // removed before the new ConfigServiceImpl is expected to register under this name.
        if ( server.isRegistered( name ) )
        {
            server.unregisterMBean( name );
        }
        File file = write( "central.enabled=true\n", System.currentTimeMillis() - 60000 );
        ConfigServiceImpl config = TestServices.config( TestServices.nexusConfiguration( tmp.getRoot() ) );
        // The file sets no scan.rate, so the bean reports the fallback value, 100.
        assertEquals( 100, server.getAttribute( name, "ScanRate" ) );

        server.setAttribute( name, new Attribute( "ScanRate", 7 ) );
        server.setAttribute( name, new Attribute( "HttpTimeout", 9 ) );

        assertEquals( 7, config.getScanRate() );
        assertEquals( 9, server.getAttribute( name, "HttpTimeout" ) );
        String saved = FileUtils.readFileToString( file, "UTF-8" );
        // Setting attributes through JMX must rewrite the file with the new values while keeping
        // the existing central.enabled line.
        assertTrue( saved, saved.contains( "scan.rate=7" ) && saved.contains( "http.timeout=9" )
            && saved.contains( "central.enabled=true" ) );
    }
}

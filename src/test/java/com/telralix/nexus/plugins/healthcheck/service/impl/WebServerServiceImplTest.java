/*
 * Tests WebServerServiceImpl, which unpacks a report bundle zip into a per-repository folder and
 * serves files from it. setUp builds the service with a MIME lookup that answers text/html for any
 * path and initializes it for central under a temporary root, so files land in root/central. The
 * tests check three things: a new bundle replaces the files of the previous one, the bundle
 * properties gain a timestamp, and paths that leave the folder are refused both on read and on
 * extraction.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.mime.MimeSupport;

public class WebServerServiceImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServerServiceImpl webServer;

    @Before
    public void setUp()
    {
        MimeSupport mime = mock( MimeSupport.class );
        // Every path maps to text/html, so the media type asserted later comes from this stub, not
        // from the file name.
        when( mime.guessMimeTypeFromPath( anyString() ) ).thenReturn( "text/html" );
        webServer = new WebServerServiceImpl( mime, LoggerFactory.getLogger( "test" ) );
        webServer.initialize( tmp.getRoot(), "central" );
    }

    /**
     * @param entries name and content, alternately
     */
    private static byte[] zip( String... entries )
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            // Entries come as name/content pairs; an odd count would run past the array end on the
            // last name.
            for ( int i = 0; i < entries.length; i += 2 )
            {
                zip.putNextEntry( new ZipEntry( entries[i] ) );
                zip.write( entries[i + 1].getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        // The bytes are taken only after the try has closed the stream, which writes the zip's
        // central directory.
        return bytes.toByteArray();
    }

    @Test
    public void extractsTheBundleAndDropsFilesOfTheLastOne()
        throws Exception
    {
        assertFalse( webServer.bundleExists() );
        // The second bundle must remove summary/old.html from the first one.
        webServer.extractBundle( new ByteArrayInputStream( zip( "report.properties", "issues.security=1",
                                                                "summary/old.html", "old" ) ) );
        webServer.extractBundle( new ByteArrayInputStream( zip( "report.properties", "issues.security=3",
                                                                "summary/summary.html", "<html/>" ) ) );

        assertTrue( webServer.bundleExists() );
        assertEquals( "3", webServer.getBundleProperties().getProperty( "issues.security" ) );
        // The timestamp is the modification time of the extracted report.properties in hex; for
        // example, 4096 ms would give "1000".
        assertEquals( Long.toHexString( new File( tmp.getRoot(), "central/report.properties" ).lastModified() ),
                      webServer.getBundleProperties().getProperty( "timestamp" ) );
        WebServerService.ContentItem summary = webServer.getContentItem( "summary/summary.html" );
        assertEquals( "text/html", summary.getMediaType().getName() );
        // The size is the byte length of "<html/>", which is 7.
        assertEquals( 7, summary.getSize() );
        // The old file is gone both from what the service serves and from disk.
        assertNull( webServer.getContentItem( "summary/old.html" ) );
        assertFalse( new File( tmp.getRoot(), "central/summary/old.html" ).exists() );
    }

    @Test
    public void refusesPathsOutsideTheBundle()
        throws Exception
    {
        // The file exists one level above root/central, so a null answer shows the path was
        // refused, not merely missing.
        new File( tmp.getRoot(), "secret.txt" ).createNewFile();
        assertNull( webServer.getContentItem( "../secret.txt" ) );
        try
        {
            // This entry resolves to the temporary root, above central; extraction must throw
            // IOException and write nothing there.
            webServer.extractBundle( new ByteArrayInputStream( zip( "summary/../../evil.txt", "evil" ) ) );
            fail( "an entry outside the bundle was extracted" );
        }
        catch ( IOException e )
        {
            assertFalse( new File( tmp.getRoot(), "evil.txt" ).exists() );
        }
    }
}

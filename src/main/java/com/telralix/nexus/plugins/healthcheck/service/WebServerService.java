package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.restlet.data.MediaType;

/**
 * Provides access to the health-check result of a specific repository, i.e. a bundle containing the UI code and the
 * scan results.
 */
public interface WebServerService
{
    /**
     * Initializes this web server.
     */
    void initialize( File rootDir, String repositoryId );

    /**
     * Extracts the gzipped bundle for this web server.
     * 
     * @param bundle The bundle to extract, must not be <code>null</code>.
     * @throws IOException If an I/O error occurred during extraction.
     */
    void extractBundle( InputStream bundle )
        throws IOException;

    /**
     * Extracts a single file to this web server.
     * 
     * @param file The relative path of the file to extract into, must not be <code>null</code>.
     * @param payload The contents of the file to extract, must not be <code>null</code>.
     * @throws IOException If the payload could not be extracted.
     */
    void extract( String file, InputStream payload )
        throws IOException;

    /**
     * Determines whether the specified object should be send to client. Note that the path can also denote a directory
     * which is resolved to the corresponding index file.
     * 
     * @param path The (relative) path of the file to retrieve, must not be <code>null</code>.
     * @return The corresponding content item or <code>null</code> if file not found.
     * @throws IOException If an I/O error occurred while looking up the specified item.
     */
    ContentItem getContentItem( String path )
        throws IOException;

    /**
     * Pairs a file with the media type to serve it as; the size, timestamp and existence getters
     * read the file system on every call.
     */
    public static class ContentItem
    {

        private final File file;

        private final MediaType mediaType;

        public ContentItem( File file, MediaType mediaType )
        {
            this.file = file;
            this.mediaType = mediaType;
        }

        public MediaType getMediaType()
        {
            return mediaType;
        }

        public File getFile()
        {
            return file;
        }

        /**
         * Returns 0 when the file does not exist, as File.lastModified does.
         */
        public long getLastModified()
        {
            return file.lastModified();
        }

        /**
         * Returns 0 for a missing file, so check exists() before trusting the size.
         */
        public long getSize()
        {
            return file.length();
        }

        /**
         * Reflects the file system at the time of the call, so the answer can change between calls
         * on the same item.
         */
        public boolean exists()
        {
            return file.exists();
        }

    }

    /**
     * Determines whether there is a bundle of the web server content.
     * 
     * @return true there is a bundle, false otherwise.
     */
    boolean bundleExists();

    /**
     * The bundle properties if exist, null otherwise.
     * 
     * @return bundle properties
     */
    Properties getBundleProperties();
}

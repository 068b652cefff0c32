package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;
import org.slf4j.Logger;
import org.sonatype.nexus.mime.MimeSupport;

/**
 * Service to serve extracted Static Web Site files from a per-repository folder.
 *
 */
@Named
public class WebServerServiceImpl implements WebServerService
{
    private static final String REPORT_PROPS = "report.properties";

  	private File 							rootDir;
    private final MimeSupport mimeSupport;
    private final Logger					logger;

    @Inject
    public WebServerServiceImpl(final MimeSupport mimeSupport, final Logger logger)
    {
        this.mimeSupport = mimeSupport;
        this.logger = logger;
    }

	@Override
	public void initialize(File repoDir, String bundleId)
	{
		// The bundle folder is resolved to an absolute path once, so later relative paths and
		// canonical checks all start from the same root.
		this.rootDir = new File(repoDir, bundleId).getAbsoluteFile();
	}

	@Override
	public void extractBundle(InputStream is)
		throws IOException
	{
    // Get all valid zip entries (exclude folder names) and extract them.
    Set<String> extracted = new HashSet<String>();

    // Entries are read in stream order; each one's bytes are consumed by extract before the next
    // entry is requested.
    ZipInputStream zis = null;
    try
    {
      zis = new ZipInputStream(new BufferedInputStream(is));
      for (ZipEntry entry; (entry = zis.getNextEntry()) != null;)
      {
        if (entry.isDirectory())
          continue;

        // Backslash separators are normalised so the recorded path matches the '/'-joined paths
        // built by delete.
        String path = entry.getName().replace('\\', '/');
        
        // The path is recorded before extraction so a file written by this bundle is never treated
        // as stale.
        extracted.add(path);
        
        extract(path, zis);
      }
    }
    finally
    {
      IOUtils.closeQuietly(zis);
    }
    
    // Delete files from the destination folder that no longer exist in the bundle
    delete(this.rootDir, "", extracted);
	} 

  /**
   * Extract file out of zip stream. It also re-creates folders when needed.
   */
  @Override
  public void extract(String path, InputStream is)
    throws IOException
  {
    File file = new File(this.rootDir, path);
    // Rejects entries whose canonical location escapes the root, such as names containing "..",
    // before anything is written.
    if (!isInsideRoot(file))
    {
      throw new IOException("Entry is outside the target folder: " + path);
    }
    File dir = file.getParentFile();
    // Directory creation is retried up to ten times because another thread or process may be
    // creating or removing the same folders.
    for (int retry = 0; retry < 10; retry++)
    {
        if(dir.exists())    
            break;
        
        dir.mkdirs();
    }
    
    // Writing to a temporary file in the same folder lets the final rename replace the target in
    // one step.
    File tmp = File.createTempFile("rhc", ".tmp", dir);
    
    try
    {
      OutputStream os = openOutput(tmp);
      try
      {
        IOUtils.copy(is, os);
      }
      finally
      {
        IOUtils.closeQuietly(os);
      }

      // renameTo returns false rather than throwing, for example when the target is held open, so
      // copying is the fallback.
      if (!tmp.renameTo(file))
      {
        // rename failed, fall back to copying
        IOException error = null;
        for (int i = 0; i < 3; i++)
        {
          try
          {
            // Only FileNotFoundException is retried, up to three times; the first such error is
            // rethrown if all attempts fail.
            FileUtils.copyFile(tmp, file, false);
            error = null;
            break;
          }
          catch (FileNotFoundException e)
          {
            if (error == null)
              error = e;
          }
        }
        if (error != null)
          throw error;
      }
    }
    finally
    {
      // Always removes the temporary file, whether the rename, the copy or the write failed.
      tmp.delete();
    }
  }

  /**
   * Tells whether the given file lies within the root folder.
   */
  private boolean isInsideRoot(File file)
      throws IOException
  {
    String root = this.rootDir.getCanonicalPath();
    String target = file.getCanonicalPath();
    // The separator suffix stops a sibling such as "/repo/bundle2" from matching root
    // "/repo/bundle".
    return target.equals(root) || target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
  }

  /**
   * Opens an output stream to the given file, retrying a few times with a short
   * pause if the file cannot be opened.
   */
  private OutputStream openOutput(File dst)
      throws IOException
  {
    IOException error = null;
    for (int i = 0; i < 3; i++)
    {
      if (i > 0)
      {
        try
        {
          // Waits 100 ms before the second attempt and 150 ms before the third; an interrupt just
          // skips the wait.
          Thread.sleep(50 * (i + 1));
        }
        catch (InterruptedException e)
        {
          // continue
        }
      }

      try
      {
        return new FileOutputStream(dst);
      }
      catch (FileNotFoundException e)
      {
        if (error == null)
          error = e;
      }
    }

    // Reached only after three failures, so error is never null here.
    throw error;
  }


  /**
   * Removes all files and folders which do not belong to exluded set.
   * 
   * @return true if the current file or folder should be considered as removed
   */
  private boolean delete(File file, String relativePath, Set<String> exclude)
  {
    // list() returns null for plain files, so the else branch handles leaves.
    String[] children = file.list();
    if (children != null)
    {
      // Counts children that remain; a folder is deleted only when every child was deleted.
      int stayed = children.length;
      String parentPath = relativePath.length() > 0 ? relativePath + '/' : "";
      for (String child : children)
      {
        String childPath = parentPath + child;
        if (delete(new File(file, child), childPath, exclude))
        {
          stayed--;
        }
      }
      if (stayed > 0)
      {
        // don't touch folder, stays something else inside
        return false;
      }
    }
    else if (exclude.contains(relativePath))
    {
      return false;
    }

    // Returns the outcome of the delete, so a failed delete keeps the parent folder counted as
    // occupied.
    return file.delete();
  }

	@Override
	public ContentItem getContentItem(String path) throws IOException
	{
	    logger.debug("Getting path " + path);
	    
	    // Cheap early reject of traversal; isInsideRoot below is the canonical check.
	    if(path == null || path.contains("../")) 
	        return null;
	    
		File file = new File(this.rootDir, path);
		
		if (!isInsideRoot(file))
		    return null;
		
		logger.debug("Getting file " + file.getAbsolutePath());

		
		if (file.isFile())
		{
		    String mimeType = mimeSupport.guessMimeTypeFromPath(file.getAbsolutePath());  
	        return new ContentItem(file, MediaType.valueOf(mimeType));
		}

		return null;
	} 
  
  /**
   * Tells you whether the configured bundle exists.
   * 
   * @return true if bundle has been extracted and exist, false otherwise.
   */
  @Override
  public boolean bundleExists()
  {
    try
    {
        // The bundle counts as present only when its report.properties file was extracted.
        return getContentItem(REPORT_PROPS) != null;
    }
    catch(IOException e)
    {
        return false;
    }
  }
  
  /**
   * Gets the properties for the bundle. Returns an empty properties if they don't exist.
   * 
   * @return static web site's properties
   */
  @Override
  public Properties getBundleProperties()
  {
    Properties props = new Properties();
    
    InputStream is = null;
    try
    {
        ContentItem ci = getContentItem(REPORT_PROPS);
        
        if(ci != null)
        {
        	if (ci.exists())
        	{
          		is = new FileInputStream(ci.getFile());
              props.load(is);
          }
           // add a timestamp using modification time
          props.setProperty("timestamp", Long.toHexString(ci.getLastModified()));
        }
    }
    catch (IOException e)
    {
      String msg = "Unable to read report properties file from extracted bundle: " + e.getMessage();
      // The stack trace is logged only at debug level to keep normal logs short.
      if (logger.isDebugEnabled())
      {
        logger.error(msg, e);
      }
      else
      {
        logger.error(msg);
      }
    }
    finally
    {
      IOUtils.closeQuietly(is);
    }

    return props;
  }
}

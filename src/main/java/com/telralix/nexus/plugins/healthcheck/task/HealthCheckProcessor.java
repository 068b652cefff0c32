/*
 * Streams a repository scan as XML-like text to a Writer taken from the walker context. beforeWalk
 * writes the opening scan element and the repository descriptor, fills in the scan configuration
 * and starts the client scanner. processFileItem then writes one dir element for each Maven
 * artifact that has a SHA-1 digest. afterWalk writes the summary, the configuration and the
 * closing tag. The walk state is kept in instance fields, so beforeWalk must run before the other
 * two methods.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.ReverseLookupTable;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.util.HashUtils;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.io.Writer;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * Walker processor that scans a repository and writes the scan data for health check.
 *  
 */
@Named
public class HealthCheckProcessor
		extends AbstractFileWalkerProcessor
{
  /**
   * The caller must put a Writer under this key before the walk starts. The processor appends to
   * it and afterWalk flushes it, but nothing here closes it.
   */
  public static final String CONTEXT_SCAN_WRITER = "rhc.scanWriter";

  /**
   * The value under this key is only logged and stored through String.valueOf, so a missing entry
   * is recorded as the text "null".
   */
  public static final String CONTEXT_SCAN_RATE = "rhc.scanRate";

  /**
   * Created in beforeWalk and cleared in afterWalk. Its summary and configuration are written at
   * the end of the output.
   */
  private Scan 			scan;
  
  /**
   * Created fresh for each walk and passed to the anonymizer for every artifact id.
   */
  private ReverseLookupTable revLookupTable;
  
  /**
   * Holds the walk start time in milliseconds. It is used for the elapsed times in the log and by
   * isStarted.
   */
  private long   			start;

  /**
   * items counts every file item seen, including skipped ones. artifacts counts the dir entries
   * written, and snapshots counts the subset of those that are snapshots. For example, a jar, its
   * .sha1 file and its .pom, all with digests, give items 3 and artifacts 1.
   */
  private int    items, artifacts, snapshots;
  
  private Writer writer;

	private final Logger logger;

	private final Anonymizer scanAnonymizer;

    private final ClientScanner clientScanner;

    private final ScanWriter scanWriter;

    private final NexusIDService idService;

    @Inject
    HealthCheckProcessor(Anonymizer anonymizer, ClientScanner clientScanner, ScanWriter scanWriter, NexusIDService idService,
			final Logger logger)
		{
      this.scanAnonymizer = anonymizer;
      this.clientScanner = clientScanner;
      this.scanWriter = scanWriter;
      this.idService = idService;
      this.logger = logger;
		}

	/**
	 * Becomes true once beforeWalk sets start, and nothing in this class sets start back to zero.
	 */
	public boolean isStarted()
	{
	  return start != 0;
	}

  @Override
  public void afterWalk(WalkerContext context)
      throws Exception
  {
    super.afterWalk(context);

    // Insert summary
    this.scan.getSummary().setEndTime();
    // The files total is items, so it includes items that were skipped for having no digest or for
    // their type.
    this.scan.getSummary().setFiles(this.items);
    this.scan.getSummary().setArchives(this.artifacts);
		this.scan.getSummary().setSnapshots(this.snapshots);
    // The summary and configuration follow all dir entries, and the closing tag must come last.
    this.scanWriter.write(this.writer, this.scan.getSummary());
    this.writer.append("\n");

    // Generate scan configuration
    this.scanWriter.write(this.writer, this.scan.getConfiguration());
    this.writer.append("\n");

    // Close
    this.writer.append("</scan>");
    this.writer.flush();

    this.logger.debug("Scan completed for repository {}: {} files, {} artifacts, {} ms", context.getRepository().getId(), this.items, this.artifacts,
        (System.currentTimeMillis() - this.start));

    // Drops the objects used for this walk; the next beforeWalk creates them again.
    this.scan = null;
    this.revLookupTable = null;
  }

  @Override
	public void beforeWalk(WalkerContext context)
			throws Exception
	{
    super.beforeWalk(context);
    
    this.start = System.currentTimeMillis();

    // Get context data
    final Object 		scanRate 	= context.getContext().get(CONTEXT_SCAN_RATE);
    // A value under this key that is not a Writer fails with a ClassCastException here.
    this.writer = (Writer) context.getContext().get(CONTEXT_SCAN_WRITER);
    
    // Prepare the file header
    this.scan = new Scan();
    this.revLookupTable = new ReverseLookupTable();
    // Opens the scan element that afterWalk closes.
    this.writer.append("<scan version=\"").append(this.scan.getVersion()).append("\">\n");

    // Write the repository descriptor
    final Repository repo = context.getRepository();
    final ProxyRepository proxyRepo = repo.adaptToFacet(ProxyRepository.class);
    // For repositories without a proxy facet, the descriptor gets a null remote URL.
    final String proxyUrl = (proxyRepo != null ? proxyRepo.getRemoteUrl() : null);
    this.scanWriter.write(this.writer, new com.telralix.insight.scan.model.Repository(this.idService.getNexusID(), repo.getId(), repo.getName(), repo.getRepositoryContentClass().getId(), proxyUrl));
    this.writer.append("\n");

    // Define configuration
    final ScanConfiguration scanConfig = this.scan.getConfiguration();
    scanConfig.setProperty("procArch", "true");
    scanConfig.setProperty("operatingSystem", "true");
    scanConfig.setProperty("jreInfo", "true");
    scanConfig.setProperty("ipAddresses", "false");
    scanConfig.setProperty("hashFiles", "true");
    scanConfig.setProperty("fileSizes", "false");
    scanConfig.setProperty("lastAccess", "true");
    scanConfig.setProperty("anonymizeArtifactIds", "true");
    scanConfig.setProperty("scanRate", String.valueOf(scanRate));

    // Record the scan start time
    this.scan.getSummary().setStartTime();

    // Initialize client scanner
    this.clientScanner.scan(new ClientScanRequest(this.scan));
    
    this.logger.debug("Scanning repository {} with rate of {} files per second", repo.getId(), scanRate);
	}

	protected void processFileItem(WalkerContext context, StorageFileItem fItem)
			throws Exception
	{
    // The check runs before the increment, so progress is logged as the 1001st, 2001st and later
    // items arrive.
    if (this.logger.isDebugEnabled() && this.items % 1000 == 0 && this.items > 0)
    {
      this.logger.debug("Scan progress for repository {}: {} files, {} artifacts, {} ms", context.getRepository().getId(), this.items, this.artifacts,
          (System.currentTimeMillis() - this.start));
    }
    this.items++;

    // Get the item's SHA1 hash code
    final String sha1 = fItem.getRepositoryItemAttributes().get("digest.sha1");
    // An item without a digest.sha1 attribute is counted in items but produces no entry.
    if (sha1 == null)
    {
      return;
    }

		// Get the GAV for the item.
    final Gav gav = this.getGav(fItem, context.getRepository());
    // Checksum files, signatures and POMs are skipped, so each entry is an artifact file.
    if (gav == null || gav.isHash() || gav.isSignature() || "pom".equals(gav.getExtension()))
    {
        return;
    }

    // Construct the artifact key
    String id = ArtifactId.maven(gav.getGroupId(), gav.getArtifactId(), gav.getExtension(), gav.getClassifier(), gav.getVersion())
        .getId();

    // Anonymize the artifact key
    id = this.scanAnonymizer.anonymizeArtifactId(id, this.revLookupTable);

    // Last time the item was requested
    final long lastAccess = fItem.getLastRequested();

    // Build the key (based on the repository item UID) for the item
    final String key = HashUtils.hash(fItem.getRepositoryItemUid().toString(), "SHA-1");

    // Write the entry
    this.writer.append("<dir key=\"").append(key).append("\" sha1=\"").append(sha1).append("\"");
    // The lastAccess attribute is left out when the last-requested time is zero.
    if (lastAccess != 0)
    {
      this.writer.append(" lastAccess=\"").append(Long.toString(lastAccess)).append("\"");
    }
    this.writer.append(" id=\"").append(id).append("\"/>\n");

    // Increase archive count
    this.artifacts++;
		if(gav.isSnapshot())
		  this.snapshots++;
	}

	/**
	 * Returns null for repositories without a Maven facet, so processFileItem writes nothing for
	 * them. A null from pathToGav is passed through unchanged.
	 */
	private Gav getGav(StorageFileItem item, Repository repo)
	{
		MavenRepository mavenFacet = repo.adaptToFacet(MavenRepository.class);
		if (mavenFacet != null)
		{
			return mavenFacet.getGavCalculator().pathToGav(item.getRepositoryItemUid().getPath());
		}
		return null;
	}
}

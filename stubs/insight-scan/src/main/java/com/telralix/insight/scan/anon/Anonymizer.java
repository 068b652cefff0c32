// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.anon;

import com.telralix.insight.scan.model.ReverseLookupTable;
import com.telralix.insight.scan.util.HashUtils;

/**
 * Replaces artifact ids by their SHA-1 hash, recording each in the reverse lookup table.
 */
public class Anonymizer
{
    public String anonymizeArtifactId( String artifactId, ReverseLookupTable table )
    {
        String anonymized = HashUtils.hash( artifactId, "SHA-1" );
        table.put( anonymized, artifactId );
        return anonymized;
    }
}

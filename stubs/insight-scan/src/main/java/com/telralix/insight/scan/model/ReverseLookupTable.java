// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps anonymized artifact ids back to the ids they were made from.
 */
public class ReverseLookupTable
{
    private final Map<String, String> originals = new HashMap<String, String>();

    public void put( String anonymizedId, String originalId )
    {
        originals.put( anonymizedId, originalId );
    }

    public String get( String anonymizedId )
    {
        return originals.get( anonymizedId );
    }
}

// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named settings of a scan, e.g. "procArch" = "true" asks the client scanner for the processor architecture.
 */
public class ScanConfiguration
{
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public void setProperty( String name, String value )
    {
        properties.put( name, value );
    }

    public boolean isEnabled( String name )
    {
        return "true".equals( properties.get( name ) );
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}

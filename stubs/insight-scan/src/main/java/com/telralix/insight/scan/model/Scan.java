// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One scan: its format version, its summary and its configuration.
 */
public class Scan
{
    private final Summary summary = new Summary();

    private final ScanConfiguration configuration = new ScanConfiguration();

    public String getVersion()
    {
        return "1.0";
    }

    public Summary getSummary()
    {
        return summary;
    }

    public ScanConfiguration getConfiguration()
    {
        return configuration;
    }

    /**
     * Times and counts of a scan, with the facts of the scanning client in its attributes.
     */
    public static class Summary
    {
        private final Map<String, String> attributes = new LinkedHashMap<String, String>();

        public void setStartTime()
        {
            attributes.put( "startTime", Long.toString( System.currentTimeMillis() ) );
        }

        public void setEndTime()
        {
            attributes.put( "endTime", Long.toString( System.currentTimeMillis() ) );
        }

        public void setFiles( int files )
        {
            attributes.put( "files", Integer.toString( files ) );
        }

        public void setArchives( int archives )
        {
            attributes.put( "archives", Integer.toString( archives ) );
        }

        public void setSnapshots( int snapshots )
        {
            attributes.put( "snapshots", Integer.toString( snapshots ) );
        }

        public void setAttribute( String name, String value )
        {
            attributes.put( name, value );
        }

        public Map<String, String> getAttributes()
        {
            return attributes;
        }
    }
}

// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The repository that a scan covers; the proxy URL is null for a repository that proxies nothing.
 */
public class Repository
{
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public Repository( String instanceId, String id, String name, String contentClass, String proxyUrl )
    {
        attributes.put( "instanceId", instanceId );
        attributes.put( "id", id );
        attributes.put( "name", name );
        attributes.put( "contentClass", contentClass );
        attributes.put( "proxyUrl", proxyUrl );
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}

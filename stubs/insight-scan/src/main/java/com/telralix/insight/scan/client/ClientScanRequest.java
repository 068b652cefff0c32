// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

/**
 * Asks the client scanner to describe this machine in a scan.
 */
public class ClientScanRequest
{
    private final Scan scan;

    public ClientScanRequest( Scan scan )
    {
        this.scan = scan;
    }

    public Scan getScan()
    {
        return scan;
    }
}

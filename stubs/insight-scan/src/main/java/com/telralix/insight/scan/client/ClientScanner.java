// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

/**
 * Records in the scan summary the facts of this machine that the scan configuration asks for: processor
 * architecture ("procArch"), operating system ("operatingSystem") and Java runtime ("jreInfo").
 */
public class ClientScanner
{
    public void scan( ClientScanRequest request )
    {
        ScanConfiguration config = request.getScan().getConfiguration();
        Scan.Summary summary = request.getScan().getSummary();
        if ( config.isEnabled( "procArch" ) )
        {
            summary.setAttribute( "procArch", System.getProperty( "os.arch" ) );
            summary.setAttribute( "processors", Integer.toString( Runtime.getRuntime().availableProcessors() ) );
        }
        if ( config.isEnabled( "operatingSystem" ) )
        {
            summary.setAttribute( "os", System.getProperty( "os.name" ) + ' ' + System.getProperty( "os.version" ) );
        }
        if ( config.isEnabled( "jreInfo" ) )
        {
            summary.setAttribute( "jre", System.getProperty( "java.vendor" ) + ' ' + System.getProperty( "java.version" ) );
        }
    }
}

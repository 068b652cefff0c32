/*
 * A JUnit resource that starts a separate JVM running a single-file Java server on a free loopback
 * port. It waits for the server's first output line to confirm that it is listening, and destroys
 * the process afterwards. getUrl and writeConfiguration let tests point the plug-in's
 * configuration file at that server.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

/**
 * Runs the Insight stand-in of stubs/insight-server on a free port of 127.0.0.1, with no report delay.
 */
public class InsightStandIn
    extends ExternalResource
{
    private Process process;

    private int port;

    @Override
    protected void before()
        throws IOException
    {
        // Port 0 asks the operating system for a free port; the socket is closed again so the
        // child process can bind that port.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        // The arguments are the port, the components file and a report delay of 0. Stderr is
        // merged into stdout, so a start-up error shows up as the first line read.
        process =
            new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/insight-server/InsightServer.java",
                                Integer.toString( port ), "stubs/insight-server/components.tsv", "0" ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.PIPE ).start();
        BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
        String line = out.readLine();
        // A null line means the child exited without printing anything.
        if ( line == null || !line.contains( "listening" ) )
        {
            throw new IOException( "Insight stand-in did not start: " + line );
        }
        // Keeps draining the child's output on another thread so a full pipe buffer cannot block
        // the server.
        new Thread( () -> out.lines().forEach( l -> { } ) ).start();
    }

    @Override
    protected void after()
    {
        process.destroy();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + port;
    }

    /**
     * @return healthcheck.properties in a new configuration folder, pointing at this stand-in
     */
    public File writeConfiguration( File confDir, String more )
        throws IOException
    {
        File file = new File( confDir, ConfigServiceImpl.FILE_NAME );
        // Any further settings follow the URL line; `more` must bring its own line breaks.
        org.apache.commons.io.FileUtils.writeStringToFile( file, "insight.url=" + getUrl() + "\n" + more, "UTF-8" );
        return file;
    }
}

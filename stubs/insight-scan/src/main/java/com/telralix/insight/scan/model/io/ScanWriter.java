// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the elements of the scan XML: {@code <repository .../>}, {@code <summary .../>} and
 * {@code <configuration><property name=".." value=".."/>...</configuration>}.
 */
public class ScanWriter
{
    public void write( Writer writer, Repository repository )
        throws IOException
    {
        writeElement( writer, "repository", repository.getAttributes() );
    }

    public void write( Writer writer, Scan.Summary summary )
        throws IOException
    {
        writeElement( writer, "summary", summary.getAttributes() );
    }

    public void write( Writer writer, ScanConfiguration configuration )
        throws IOException
    {
        writer.append( "<configuration>" );
        for ( Map.Entry<String, String> property : configuration.getProperties().entrySet() )
        {
            writer.append( "<property name=\"" ).append( escape( property.getKey() ) ).append( "\" value=\"" );
            writer.append( escape( property.getValue() ) ).append( "\"/>" );
        }
        writer.append( "</configuration>" );
    }

    private void writeElement( Writer writer, String name, Map<String, String> attributes )
        throws IOException
    {
        writer.append( '<' ).append( name );
        for ( Map.Entry<String, String> attribute : attributes.entrySet() )
        {
            if ( attribute.getValue() != null )
            {
                writer.append( ' ' ).append( attribute.getKey() ).append( "=\"" );
                writer.append( escape( attribute.getValue() ) ).append( '"' );
            }
        }
        writer.append( "/>" );
    }

    private String escape( String text )
    {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}

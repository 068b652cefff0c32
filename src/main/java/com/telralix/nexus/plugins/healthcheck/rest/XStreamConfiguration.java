/*
 * Registers the health check DTO annotations and list converters on an XStream instance, doing the
 * work at most once per instance. A static weak map records each instance already configured. Its
 * weak keys let a discarded XStream be garbage collected instead of being held by this registry.
 * Each of the three list DTOs gets a local converter, so its list field is written with a
 * per-element alias instead of class names.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckInfoDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusListDTO;
import com.thoughtworks.xstream.XStream;

import java.util.WeakHashMap;

import org.sonatype.plexus.rest.xstream.AliasingListConverter;

public class XStreamConfiguration
{
    private static final WeakHashMap<XStream, Object> configured = new WeakHashMap<XStream, Object>();

    public static XStream configureXStream( XStream xstream )
    {
        /*
         * Each XStream instance is configured only once.
         */
        if ( configured.put( xstream, Boolean.TRUE ) == null )
        {
            xstream.processAnnotations( RepositoryHealthCheckInfoDTO.class );

            xstream.processAnnotations( RepositoryHealthCheckStatusListDTO.class );

            xstream.processAnnotations( RepositoryHealthCheckStatusDTO.class );

            // Inside the repositories field of the status list, each element is written as
            // "repository" rather than under its class name.
            xstream.registerLocalConverter(
                RepositoryHealthCheckStatusListDTO.class,
                "repositories",
                new AliasingListConverter(
                    RepositoryHealthCheckStatusDTO.class, "repository" ) );

            xstream.processAnnotations( GADetailListDTO.class );

            xstream.processAnnotations( GADetailDTO.class );

            xstream.registerLocalConverter(
                GADetailListDTO.class,
                "gas",
                new AliasingListConverter(
                    GADetailDTO.class, GADetailDTO.ALIAS ) );

            xstream.processAnnotations( GAVDetailListDTO.class );

            xstream.processAnnotations( GAVDetailDTO.class );

            xstream.registerLocalConverter(
                GAVDetailListDTO.class,
                "gavs",
                new AliasingListConverter(
                    GAVDetailDTO.class, GAVDetailDTO.ALIAS ) );
        }

        return xstream;
    }
}

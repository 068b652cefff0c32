/*
 * Builds the plug-in's services and Nexus objects the way the tests need them. It provides a
 * mocked NexusConfiguration that points at a folder, a ConfigServiceImpl on top of it, an
 * HttpResult made from a canned status and body, mocked Maven repositories, and REST resources
 * given a reference factory through reflection. ConfigServiceImpl finds its file through the
 * mocked configuration directory, so nexusConfiguration is created first and passed to config.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.plugins.healthcheck.service.HttpResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import org.slf4j.LoggerFactory;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.plexus.rest.DefaultReferenceFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;

/**
 * Creates the plug-in's services the way the container does, for tests outside their package.
 */
public class TestServices
{
    /**
     * Only getConfigurationDirectory is stubbed; other calls return Mockito defaults until a test
     * stubs them, as InsightServiceImplTest does for the global storage context.
     */
    public static NexusConfiguration nexusConfiguration( File confDir )
    {
        NexusConfiguration nexusConfig = mock( NexusConfiguration.class );
        when( nexusConfig.getConfigurationDirectory() ).thenReturn( confDir );
        return nexusConfig;
    }

    /**
     * Takes the mock itself, so callers can go on stubbing it after the service is built.
     */
    public static ConfigServiceImpl config( NexusConfiguration nexusConfig )
    {
        return new ConfigServiceImpl( LoggerFactory.getLogger( ConfigServiceImpl.class ), nexusConfig,
                                      new LicenseServiceImpl() );
    }

    /**
     * @return what InsightServiceImpl makes of an answer of Insight
     */
    public static HttpResult result( int status, String body )
        throws IOException
    {
        // The reason phrase is "status" plus the code, so a 500 gives "status 500".
        BasicHttpResponse response = new BasicHttpResponse( HttpVersion.HTTP_1_1, status, "status " + status );
        // The body is encoded as UTF-8; an empty string gives a zero-length entity.
        response.setEntity( new ByteArrayEntity( body.getBytes( StandardCharsets.UTF_8 ) ) );
        return new HttpResultImpl( response );
    }

    /**
     * @return a Maven repository of the given kind and policy
     */
    public static Repository repository( String id, boolean proxy, RepositoryPolicy policy )
    {
        // Stubs the id, whether the ProxyRepository facet is available, and the Maven facet with
        // its policy. The Maven mock stays reachable through adaptToFacet, so tests such as
        // HealthCheckTaskTest can stub more on it.
        Repository repo = mock( Repository.class );
        when( repo.getId() ).thenReturn( id );
        RepositoryKind kind = mock( RepositoryKind.class );
        when( repo.getRepositoryKind() ).thenReturn( kind );
        when( kind.isFacetAvailable( ProxyRepository.class ) ).thenReturn( proxy );
        MavenRepository maven = mock( MavenRepository.class );
        when( repo.adaptToFacet( MavenRepository.class ) ).thenReturn( maven );
        when( maven.getRepositoryPolicy() ).thenReturn( policy );
        return repo;
    }

    /**
     * Hands a REST resource the reference factory that Nexus injects into it.
     */
    public static <T extends AbstractNexusPlexusResource> T withReferences( T resource )
        throws ReflectiveOperationException
    {
        // The field is private to the superclass, so reflection sets it; if the field is renamed
        // there, this throws NoSuchFieldException.
        java.lang.reflect.Field field = AbstractNexusPlexusResource.class.getDeclaredField( "referenceFactory" );
        field.setAccessible( true );
        field.set( resource, new DefaultReferenceFactory() );
        return resource;
    }
}

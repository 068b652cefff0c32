/*
 * Sends requests to the Insight server and turns its JSON replies into the plugin's DTOs. Each
 * public method builds a URL from the URL service and the local instance ID, then goes through
 * doGet, doPut, doPost or doDelete. All four helpers fetch the shared client from getHttpClient
 * and wrap the raw response in an HttpResultImpl. Queries come in pairs: getGAExtras, getGAVExtras
 * and getGAVDetails return that result, and convertGAExtras, convertGAVExtras and
 * convertGAVDetails parse it with the single Jackson mapper. The client is built lazily, taking
 * its proxy, authentication and user agent from the global Nexus remote settings.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.dto.GAVSecurityDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactDetailDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.GA;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.GAV;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.MostPopularVersion;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.NtlmRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteProxySettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.utils.UserAgentBuilder;

/**
 * An interface to the Insight server. HTTP results, even those in 500 range, are <em>never</em> translated into Java
 * exceptions.
 * 
 */
@Named
@Singleton
public class InsightServiceImpl
    implements InsightService
{
   
    /**
     * The logging facility.
     */
    private final Logger logger;

    /**
     * The nexus configuration.
     */
    private final NexusConfiguration nexusConfig;

    /**
     * The configuration of the Health Check component.
     */
    private final ConfigService configService;

    /**
     * A service for building Insight URLs.
     */
    private final UrlService urlService;
    
    /**
     * The service providing local Nexus instance ID .
     */
    private final NexusIDService idService;

    /**
     * The builder for the user-agent string and related utilities.
     */
    private final UserAgentBuilder userAgentBuilder;

    /**
     * Reset the http client on next access
     */
    private volatile boolean resetHttpClient;

    /**
     * The configured HTTP timeout that the client was built with.
     */
    private int httpTimeout;

    /**
     * The HTTP client.
     */
    private HttpClient httpClient;

    /**
     * The JSON mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Create an instance of <code>InsightServiceImpl</code>.
     * 
     * @param logger The logging facility, must not be <code>null</code>.
     * @param nexusConfig The nexus configuration, must not be <code>null</code>.
     * @param configService The configuration of the Health Check component, must not be <code>null</code>.
     * @param urlService A service for building Insight URLs, must not be <code>null</code>.
     * @param idService Provides the local Nexus instance ID, must not be <code>null</code>.
     * @param userAgentBuilder The builder for the user-agent string, must not be <code>null</code>.
     */
    @Inject
    InsightServiceImpl( Logger logger, NexusConfiguration nexusConfig, ConfigService configService,
                        UrlService urlService, NexusIDService idService, UserAgentBuilder userAgentBuilder )
    {
        this.logger = logger;
        this.nexusConfig = nexusConfig;
        this.configService = configService;
        this.urlService = urlService;
        this.idService = idService;
        this.userAgentBuilder = userAgentBuilder;

        // Without this setting, a reply field that the insight DTO classes do not declare would
        // make every convert method throw from readValue.
        mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false ); // ignore unknown JSON
                                                                                             // properties
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult uploadScan( String repositoryId, File scanFile )
        throws IOException
    {
        // The scan URL serves three verbs: PUT here uploads the file, GET in getNextRunDeltas
        // fetches, and DELETE in disableScan removes; only the HTTP method tells the calls apart.
        return doPut( urlService.getScanUrl( idService.getNexusID(), repositoryId ), scanFile );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult getNextRunDeltas( String repositoryId )
        throws IOException
    {
        return doGet( urlService.getScanUrl( idService.getNexusID(), repositoryId ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult getHealthCheckBundle( String repositoryId )
        throws IOException
    {
        // Uses the report URL rather than the scan URL, and returns the result unparsed to the
        // caller.
        return doGet( urlService.getReportUrl( idService.getNexusID(), repositoryId ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disableScan( String repositoryId )
        throws IOException
    {
        // The body is not needed, so the result is closed at once instead of being returned; the
        // status is not inspected, so only I/O failures reach the caller as exceptions.
        doDelete( urlService.getScanUrl( idService.getNexusID(), repositoryId ) ).close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult getGAExtras( GADetailListDTO gas )
        throws IOException
    {
        List<GA> insightGAs = new ArrayList<GA>();
        // A null list is treated like an empty one, so the server then receives the JSON array [].
        if ( gas.getGADetailDTOs() != null )
        {
            for ( GADetailDTO ga : gas.getGADetailDTOs() )
            {
                insightGAs.add( new GA( ga.getGroupId(), ga.getArtifactId() ) );
            }
        }
        // The GA pairs are serialized as a JSON array and posted as application/json;
        // convertGAExtras parses the reply.
        return doPost( urlService.getGAExtrasUrl( idService.getNexusID() ), mapper.writeValueAsString( insightGAs ),
                       "application/json" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GADetailListDTO convertGAExtras( HttpResult httpResult )
        throws IOException
    {
        GADetailListDTO gaList = new GADetailListDTO();
        // On a non-success status the body is not read and an empty list comes back, so a caller
        // that must tell an error from an empty answer has to check isSuccess on the result
        // itself.
        if ( httpResult.isSuccess() )
        {
            List<MostPopularVersion> results =
                mapper.readValue( httpResult.getInputStream(), new TypeReference<List<MostPopularVersion>>() {} );
            for ( MostPopularVersion result : results )
            {
                // Each reply entry becomes one DTO with group, artifact, most popular version and
                // the capped flag, in reply order.
                gaList.addGADetailDTO( new GADetailDTO( result.getGa().getGroupId(), result.getGa().getArtifactId(),
                                                        result.getMostPopularVersion(), result.getCapped() ) );
            }
        }
        return gaList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult getGAVExtras( GAVDetailListDTO gavs, boolean alerts )
        throws IOException
    {
        List<GAV> insightGAVs = new ArrayList<GAV>();
        // Same null handling as in getGAExtras: a null list posts [].
        if ( gavs.getGAVDetailDTOs() != null )
        {
            for ( GAVDetailDTO gav : gavs.getGAVDetailDTOs() )
            {
                insightGAVs.add( new GAV( gav.getGroupId(), gav.getArtifactId(), gav.getVersion() ) );
            }
        }
        // The alerts flag is handed to the URL service, which decides whether the query asks for
        // alert data.
        return doPost( urlService.getGAVExtrasUrl( idService.getNexusID(), alerts ),
                       mapper.writeValueAsString( insightGAVs ), "application/json" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GAVDetailListDTO convertGAVExtras( HttpResult httpResult )
        throws IOException
    {
        GAVDetailListDTO gavList = new GAVDetailListDTO();
        if ( httpResult.isSuccess() )
        {
            List<ArtifactInfo> results =
                mapper.readValue( httpResult.getInputStream(), new TypeReference<List<ArtifactInfo>>() {} );
            // One timestamp for the whole batch measures every age in a reply from the same
            // instant.
            long now = System.currentTimeMillis();
            for ( ArtifactInfo result : results )
            {
                // The age stays null when the server sends no creation time.
                Long age = null;
                if ( result.getCreateTime() != null )
                {
                    // The age is in milliseconds and is clamped at zero when the creation time
                    // lies ahead of the local clock: with now 10,000 and createTime 12,000 it is
                    // 0, and with createTime 4,000 it is 6,000.
                    age = Math.max( 0, now - result.getCreateTime().longValue() );
                }

                // The license threat string is turned into a number by mapLicenseThreat before it
                // is stored.
                gavList.addGAVDetailDTO( new GAVDetailDTO( result.getGAV().getGroupId(),
                                                           result.getGAV().getArtifactId(),
                                                           result.getGAV().getVersion(), age, result.getPopularity(),
                                                           result.getCapped(), result.getSecurityAlerts(),
                                                           mapLicenseThreat( result.getLicenseThreat() ),
                                                           result.getCappedAlerts() ) );
            }
        }
        return gavList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResult getGAVDetails( Gav gav )
        throws IOException
    {
        return doGet( urlService.getArtifactDetailUrl( idService.getNexusID(), gav.getGroupId(), gav.getArtifactId(),
                                                       gav.getVersion() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GAVDetails convertGAVDetails( HttpResult result )
        throws IOException
    {
        // Unlike the other convert methods, this one does not check isSuccess; it parses whatever
        // body the result holds.
        ArtifactDetailDTO dto = mapper.readValue( result.getInputStream(), ArtifactDetailDTO.class );
        GAVDetails details = new GAVDetails();
        details.setArtifactId( dto.getArtifactid() );
        details.setGroupId( dto.getGroupid() );
        details.setVersion( dto.getVersion() );
        details.setLicenseThreatLevelId( dto.getLicenseThreatLevelId() );
        details.setLicenseThreatName( dto.getLicenseThreatName() );
        // A license whose source is exactly "pom" counts as declared; any other source, null
        // included, counts as observed.
        for ( ArtifactDetailDTO.ArtifactDetailLicenseDTO license : dto.getLicenses() )
        {
            if ( "pom".equals( license.getSource() ) )
            {
                details.addDeclaredLicense( license.getName() );
            }
            else
            {
                details.addObservedLicense( license.getName() );
            }
        }
        // This check must run before the placeholders below are added, because they make both
        // lists non-empty. With no licenses and a null threat name, the result is threat "Not
        // Provided" plus one placeholder in each list. A single observed "MIT" leaves the threat
        // name null and adds a placeholder only to the declared list.
        if ( details.getDeclaredLicenses().isEmpty()
            && details.getObservedLicenses().isEmpty()
            && details.getLicenseThreatName() == null) 
        {
            details.setLicenseThreatName( "Not Provided" );
        }
        if ( details.getDeclaredLicenses().isEmpty() )
        {
            details.addDeclaredLicense( "Not Provided" );
        }
        if ( details.getObservedLicenses().isEmpty() )
        {
            details.addObservedLicense( "Not Provided" );
        }
        // Each security issue is copied field by field into its own GAVSecurityDetails, in reply
        // order.
        for ( ArtifactDetailDTO.ArtifactDetailSecurityDTO security : dto.getSecurityIssues() )
        {
            GAVSecurityDetails securityDetails = new GAVSecurityDetails();
            securityDetails.setRefid( security.getRefid() );
            securityDetails.setSource( security.getSource() );
            securityDetails.setSummary( security.getSummary() );
            securityDetails.setUrl( security.getUrl() );
            securityDetails.setSeverity( security.getSeverity() );
            details.addSecurityDetail( securityDetails );
        }
        return details;
    }

    /**
     * Maps the threat category, ignoring case, to an integer: COPYLEFT 4, any unknown value 3,
     * WEAKCOPYLEFT 2 and LIBERAL 1. Null stays null, so a missing value stays distinct from every
     * level. For example "copyleft" gives 4 and "OTHER" gives 3.
     */
    private Integer mapLicenseThreat( String licenseThreat )
    {
        if ( licenseThreat == null )
        {
            return null;
        }
        else if ( "COPYLEFT".equalsIgnoreCase( licenseThreat ) )
        {
            return 4;
        }
        else if ( "WEAKCOPYLEFT".equalsIgnoreCase( licenseThreat ) )
        {
            return 2;
        }
        else if ( "LIBERAL".equalsIgnoreCase( licenseThreat ) )
        {
            return 1;
        }
        else
        {
            return 3; // any other threat value
        }
    }

    /**
     * Each of the four request helpers gets the current client, executes, logs the status line and
     * wraps the unconsumed response, whose stream the caller then reads through the HttpResult.
     */
    private HttpResult doGet( String url )
        throws IOException
    {
        logger.debug( "Calling into Insight server ({}) with GET", url );
        HttpClient client = getHttpClient();
        HttpGet method = new HttpGet( url );
        HttpResponse response = client.execute( method );
        logger.debug( "Insight server responded with status {}", response.getStatusLine() );
        return new HttpResultImpl( response );
    }

    private HttpResult doPut( String url, File body )
        throws IOException
    {
        logger.debug( "Calling into Insight server ({}) with PUT", url );
        HttpClient client = getHttpClient();
        HttpPut method = new HttpPut( url );
        // The file is sent as the request body, with a null content type passed to the entity.
        method.setEntity( new FileEntity( body, (String) null ) );
        HttpResponse response = client.execute( method );
        logger.debug( "Insight server responded with status {}", response.getStatusLine() );
        return new HttpResultImpl( response );
    }

    private HttpResult doPost( String url, String body, String mimeType )
        throws IOException
    {
        logger.debug( "Calling into Insight server ({}) with POST", url );
        HttpClient client = getHttpClient();
        HttpPost method = new HttpPost( url );
        // The string is encoded as UTF-8 and sent with the given MIME type.
        method.setEntity( new StringEntity( body, mimeType, "UTF-8" ) );
        HttpResponse response = client.execute( method );
        logger.debug( "Insight server responded with status {}", response.getStatusLine() );
        return new HttpResultImpl( response );
    }

    private HttpResult doDelete( String url )
        throws IOException
    {
        logger.debug( "Calling into Insight server ({}) with DELETE", url );
        HttpClient client = getHttpClient();
        HttpDelete method = new HttpDelete( url );
        HttpResponse response = client.execute( method );
        logger.debug( "Insight server responded with status {}", response.getStatusLine() );
        return new HttpResultImpl( response );
    }

    /**
     * Gets the HTTP client.
     * 
     * @return The HTTP client, never <code>null</code>.
     */
    private synchronized HttpClient getHttpClient()
    {
        // The client is built lazily and rebuilt after resetHttpClient() or a change of the configured timeout. The
        // method is synchronized so that two threads never build clients at the same time.
        int httpTimeout = configService.getHttpTimeout();
        // The local httpTimeout shadows the field, and comparing the two detects a changed
        // setting; the first call always builds because the field starts null.
        if ( httpClient == null || resetHttpClient || httpTimeout != this.httpTimeout )
        {
            // The flag is cleared before building. A reset requested while this build runs sets it
            // again and forces one more rebuild on the next call, so the request is not lost.
            resetHttpClient = false;
            this.httpTimeout = httpTimeout;

            // The user agent is "Insight_" plus the generic Nexus string, with the global
            // customization string appended after a space when one is set.
            String userAgent = "Insight_" + userAgentBuilder.formatGenericUserAgentString();
            RemoteStorageContext rsc = nexusConfig.getGlobalRemoteStorageContext();
            RemoteConnectionSettings rcs = rsc.getRemoteConnectionSettings();
            if ( rcs != null && !StringUtils.isEmpty( rcs.getUserAgentCustomizationString() ) )
            {
                userAgent += ' ' + rcs.getUserAgentCustomizationString();
            }

            // The setting is in seconds and HttpClient expects milliseconds, so 30 becomes 30,000.
            int timeout = httpTimeout * 1000;
            if ( timeout < 0 )
            {
                // A negative setting falls back to the global connection timeout, but never to
                // less than one minute. A setting of -1 gives -1,000; with a global timeout of
                // 20,000 ms the result is then 60,000, and with 90,000 ms it is 90,000.
                timeout = Math.max( 60 * 1000, rsc.getRemoteConnectionSettings().getConnectionTimeout() );
            }

            logger.debug( "Initializing HTTP client with timeout {}: {}", timeout, userAgent );

            ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager();
            // Every request goes to the same Insight host, so the per-route limit is raised to the
            // total limit to let that one route use the whole pool.
            connManager.setDefaultMaxPerRoute( connManager.getMaxTotal() );
            DefaultHttpClient client = new DefaultHttpClient( connManager );
            // The same value bounds both connecting and waiting for data on the socket.
            client.getParams().setIntParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, timeout );
            client.getParams().setIntParameter( CoreConnectionPNames.SO_TIMEOUT, timeout );
            client.getParams().setParameter( CoreProtocolPNames.USER_AGENT, userAgent );
            // Proxy settings are read only here, so later changes to the global settings reach
            // requests only after a rebuild.
            setProxy( client, rsc.getRemoteProxySettings() );

            // The old client is not shut down; only its connections idle longer than 100 ms are
            // closed, so requests still running on it can finish.
            if ( httpClient != null )
            {
                httpClient.getConnectionManager().closeIdleConnections( 100, TimeUnit.MILLISECONDS );
            }
            httpClient = client;
        }

        return httpClient;
    }

    /**
     * Sets the authentication settings for the specified client.
     * 
     * @param client The HTTP client whose authentication settings should be updated, must not be <code>null</code>.
     * @param ras The authentication settings to apply, may be <code>null</code> to leave the client unchanged.
     * @param target The target server the credentials are used for or {@code null} for any host.
     * @param proxy {@code true} if the credentials are used for a proxy server, {@code false} otherwise.
     */
    private void setAuthentication( DefaultHttpClient client, RemoteAuthenticationSettings ras, HttpHost target,
                                    boolean proxy )
    {
        // Null settings leave the client without credentials or a scheme preference.
        if ( ras != null )
        {
            List<String> authSchemes = new ArrayList<String>();
            // The scheme preference order is DIGEST then BASIC; NTLM settings insert NTLM ahead of
            // both.
            authSchemes.add( AuthPolicy.DIGEST );
            authSchemes.add( AuthPolicy.BASIC );

            Credentials creds;
            if ( ras instanceof NtlmRemoteAuthenticationSettings )
            {
                authSchemes.add( 0, AuthPolicy.NTLM );
                NtlmRemoteAuthenticationSettings nras = (NtlmRemoteAuthenticationSettings) ras;
                creds =
                    new NTCredentials( nras.getUsername(), nras.getPassword(), nras.getNtlmHost(), nras.getNtlmDomain() );
            }
            else if ( ras instanceof UsernamePasswordRemoteAuthenticationSettings )
            {
                UsernamePasswordRemoteAuthenticationSettings uras = (UsernamePasswordRemoteAuthenticationSettings) ras;
                creds = new UsernamePasswordCredentials( uras.getUsername(), uras.getPassword() );
            }
            else
            {
                // Any other settings type is logged and skipped, leaving neither credentials nor a
                // preference on the client.
                logger.error( "Unsupported authentication settings {}", ras.getClass() );
                return;
            }
            // Credentials are bound to the target's host and port, or to any host when target is
            // null. The preference list goes to the proxy or the target parameter according to the
            // flag.
            client.getCredentialsProvider().setCredentials( toAuthScope( target ), creds );
            client.getParams().setParameter( proxy ? AuthPNames.PROXY_AUTH_PREF : AuthPNames.TARGET_AUTH_PREF,
                                             authSchemes );
        }
    }

    private AuthScope toAuthScope( HttpHost target )
    {
        return target != null ? new AuthScope( target.getHostName(), target.getPort() ) : AuthScope.ANY;
    }

    /**
     * Sets the proxy server settings for the specified HTTP client.
     * 
     * @param httpClient The client whose proxy settings should be updated, must not be <code>null</code>.
     * @param rps The proxy settings, may be <code>null</code> to use a direct connection.
     */
    private void setProxy( DefaultHttpClient httpClient, RemoteProxySettings rps )
    {
        // An absent or disabled proxy leaves the client connecting directly.
        if ( rps != null && rps.isEnabled() )
        {
            HttpHost proxy = new HttpHost( rps.getHostname(), rps.getPort() );
            httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );

            // The non-proxy route planner is installed only for a non-empty host list; otherwise
            // every request uses the default proxy.
            if ( rps.getNonProxyHosts() != null && !rps.getNonProxyHosts().isEmpty() )
            {
                httpClient.setRoutePlanner( new NonProxyHostsAwareHttpRoutePlanner(
                    httpClient.getConnectionManager().getSchemeRegistry(), rps.getNonProxyHosts() ) );
            }

            // Proxy credentials are scoped to the proxy's own host and port and use the proxy
            // preference parameter.
            setAuthentication( httpClient, rps.getProxyAuthentication(), proxy, true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetHttpClient()
    {
        // Logs only while the flag is unset, so repeated requests before the next client access
        // produce a single debug line.
        if ( !resetHttpClient )
        {
            logger.debug( "Requesting reset of HTTP client" );
        }
        // No lock is taken here; the volatile write is visible to the thread that next enters
        // getHttpClient, and the current client keeps serving until then.
        resetHttpClient = true;
    }

}

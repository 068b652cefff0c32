package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A simple service to construct Insight URLs from configuration details.
 * 
 */
@Named
@Singleton
public class UrlServiceImpl
    implements UrlService
{

    /**
     * The configuration service to use.
     */
    private final ConfigService config;

    /**
     * The license service to use.
     */
    private final LicenseService license;

    /**
     * Create an instance of <code>UrlServiceImpl</code>.
     * 
     * @param config The configuration service to use, must not be <code>null</code>.
     * @param license The license service to use, must not be <code>null</code>.
     */
    @Inject
    public UrlServiceImpl( ConfigService config, LicenseService license )
    {
        this.config = config;
        this.license = license;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportUrl( String nexusInstanceId, String repositoryId )
    {
        return buildInsightUrl( "/rest/rhc/report/" + nexusInstanceId + "/" + repositoryId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScanUrl( String nexusInstanceId, String repositoryId )
    {
        return buildInsightUrl( "/rest/rhc/scan/" + nexusInstanceId + "/" + repositoryId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGAExtrasUrl( String nexusInstanceId )
    {
        return buildInsightUrl( "/rest/rhc/extras/galist/" + nexusInstanceId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGAVExtrasUrl( String nexusInstanceId, boolean alerts )
    {
        // Alerts are asked for only when the license supports alert data; otherwise the query
        // parameter is quietly left off.
        if ( alerts && !license.isSearchAlertDataSupported() )
        {
            alerts = false;
        }
        return buildInsightUrl( "/rest/rhc/extras/gav/" + nexusInstanceId + ( alerts ? "?alerts=true" : "" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getArtifactDetailUrl( String nexusInstanceId, String groupId, String artifactId, String version )
    {
        // The coordinates are joined into the path without URL encoding.
        return buildInsightUrl( "/rest/rhc/extras/gavdetails/" + nexusInstanceId + "/" + groupId + "/" + artifactId
            + "/" + version );
    }

    private String buildInsightUrl( String restUrl )
    {
        String absUrl = config.getInsightUrl() + restUrl;

        String licenseId = license.getLicenseId();
        if ( licenseId != null )
        {
            // The separator depends on whether the REST path already has a query string. Example:
            // "/x?alerts=true" becomes "/x?alerts=true&licenseId=L", and "/x" becomes
            // "/x?licenseId=L".
            absUrl += ( restUrl.indexOf( '?' ) < 0 ) ? '?' : '&';
            absUrl += "licenseId=" + licenseId;
        }

        return absUrl;
    }

}

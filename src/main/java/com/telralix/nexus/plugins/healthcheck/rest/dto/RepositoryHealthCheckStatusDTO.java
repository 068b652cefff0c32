/*
 * Mutable bean carrying one repository's health check state both ways: HealthCheckStatusResource
 * returns a list of these on GET and takes one as the body of a PUT. In the tests a PUT body sets
 * only the id and status. Every field is set independently and nothing is validated; the primitive
 * fields read false or 0 until something sets them.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The health check status of one repository. Its alias differs from "repository", which Nexus uses for its own
 * repository resource in the shared XStream.
 */
@XStreamAlias( RepositoryHealthCheckStatusDTO.ALIAS )
public class RepositoryHealthCheckStatusDTO
{
    /**
     * Public so the class annotation and any other code share one element name; XStream writes and
     * reads instances under it.
     */
    public static final String ALIAS = "healthCheckStatus";

    private String id;

    /**
     * Values seen in the tests are "disabled", "analyzing" and "enabled"; a PUT with "enabled" or
     * "disabled" switches the repository's check on or off.
     */
    private String status;

    private boolean detailedReportSupported;

    /**
     * Frame size for showing the report; the tests see the width set to 640 once a report bundle
     * exists, and the height is never checked.
     */
    private int iframeHeight;

    private int iframeWidth;

    /**
     * In the tests these counts come from the bundle properties: issues.security=3 and
     * issues.license=2 arrive here as 3 and 2.
     */
    private int securityIssueCount;

    private int licenseIssueCount;

    private String healthCheckSummaryUrl;

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public boolean isDetailedReportSupported()
    {
        return detailedReportSupported;
    }

    public void setDetailedReportSupported( boolean detailedReportSupported )
    {
        this.detailedReportSupported = detailedReportSupported;
    }

    public int getIframeHeight()
    {
        return iframeHeight;
    }

    public void setIframeHeight( int iframeHeight )
    {
        this.iframeHeight = iframeHeight;
    }

    public int getIframeWidth()
    {
        return iframeWidth;
    }

    public void setIframeWidth( int iframeWidth )
    {
        this.iframeWidth = iframeWidth;
    }

    public int getSecurityIssueCount()
    {
        return securityIssueCount;
    }

    public void setSecurityIssueCount( int securityIssueCount )
    {
        this.securityIssueCount = securityIssueCount;
    }

    public int getLicenseIssueCount()
    {
        return licenseIssueCount;
    }

    public void setLicenseIssueCount( int licenseIssueCount )
    {
        this.licenseIssueCount = licenseIssueCount;
    }

    public String getHealthCheckSummaryUrl()
    {
        return healthCheckSummaryUrl;
    }

    public void setHealthCheckSummaryUrl( String healthCheckSummaryUrl )
    {
        this.healthCheckSummaryUrl = healthCheckSummaryUrl;
    }
}

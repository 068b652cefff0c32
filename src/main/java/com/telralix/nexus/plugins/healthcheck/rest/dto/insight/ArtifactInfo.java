/*
 * Every field uses a wrapper type, so values absent from the answer stay null rather than turning
 * into 0 or false. The GAV names the artifact that the other values describe.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

/**
 * What Insight tells of one GAV: its creation time in milliseconds, popularity, security alerts and license threat.
 * Every value but the GAV may be null when Insight knows nothing of it.
 */
public class ArtifactInfo
{
    private GAV gav;

    private Long createTime;

    private Integer popularity;

    /**
     * Capped and cappedAlerts are Boolean, not boolean; callers must treat null as unknown before
     * unboxing, or they get a NullPointerException.
     */
    private Boolean capped;

    /**
     * Null means no count was given, which is not the same as 0 alerts.
     */
    private Integer securityAlerts;

    private String licenseThreat;

    private Boolean cappedAlerts;

    /**
     * The accessor pair is named GAV in capitals, so JavaBeans introspection sees a property
     * called "GAV" rather than "gav".
     */
    public GAV getGAV()
    {
        return gav;
    }

    public void setGAV( GAV gav )
    {
        this.gav = gav;
    }

    public Long getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime( Long createTime )
    {
        this.createTime = createTime;
    }

    public Integer getPopularity()
    {
        return popularity;
    }

    public void setPopularity( Integer popularity )
    {
        this.popularity = popularity;
    }

    public Boolean getCapped()
    {
        return capped;
    }

    public void setCapped( Boolean capped )
    {
        this.capped = capped;
    }

    public Integer getSecurityAlerts()
    {
        return securityAlerts;
    }

    public void setSecurityAlerts( Integer securityAlerts )
    {
        this.securityAlerts = securityAlerts;
    }

    public String getLicenseThreat()
    {
        return licenseThreat;
    }

    public void setLicenseThreat( String licenseThreat )
    {
        this.licenseThreat = licenseThreat;
    }

    public Boolean getCappedAlerts()
    {
        return cappedAlerts;
    }

    public void setCappedAlerts( Boolean cappedAlerts )
    {
        this.cappedAlerts = cappedAlerts;
    }
}

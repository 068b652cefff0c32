/*
 * Carries one group, artifact and version with its age, popularity, security alert count, license
 * threat value and two capped flags, serialized by XStream under the element name "gav". Every
 * field is a boxed type, so any of them is null when left unset after the no-argument constructor.
 * The nine-argument constructor fills all fields at once in declaration order.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( GAVDetailDTO.ALIAS )
public class GAVDetailDTO
{
    /**
     * The converter registered in XStreamConfiguration also uses ALIAS as the name of each element
     * in the gavs list.
     */
    public static final String ALIAS = "gav";

    private String groupId;

    private String artifactId;

    private String version;

    private Long age;

    private Integer popularity;

    private Boolean capped;

    private Integer securityAlerts;

    private Integer licenseThreat;

    private Boolean cappedAlerts;

    public GAVDetailDTO()
    {
    }

    /**
     * Arguments follow the field order. The three leading Strings and the adjacent Integers
     * securityAlerts and licenseThreat share types, so swapping any of them still compiles.
     */
    public GAVDetailDTO( String groupId, String artifactId, String version, Long age,
                         Integer popularity, Boolean capped, Integer securityAlerts,
                         Integer licenseThreat, Boolean cappedAlerts )
    {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.age = age;
        this.popularity = popularity;
        this.capped = capped;
        this.securityAlerts = securityAlerts;
        this.licenseThreat = licenseThreat;
        this.cappedAlerts = cappedAlerts;
    }

    public Long getAge()
    {
        return age;
    }

    public void setAge( Long age )
    {
        this.age = age;
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public void setArtifactId( String artifactId )
    {
        this.artifactId = artifactId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId( String groupId )
    {
        this.groupId = groupId;
    }

    public Integer getPopularity()
    {
        return popularity;
    }

    public void setPopularity( Integer popularity )
    {
        this.popularity = popularity;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public Boolean getCapped()
    {
        return capped;
    }

    public void setCapped( Boolean capped )
    {
        this.capped = capped;
    }

    public Integer getLicenseThreat()
    {
        return licenseThreat;
    }

    public void setLicenseThreat( Integer licenseThreat )
    {
        this.licenseThreat = licenseThreat;
    }

    public Integer getSecurityAlerts()
    {
        return securityAlerts;
    }

    public void setSecurityAlerts( Integer securityAlerts )
    {
        this.securityAlerts = securityAlerts;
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

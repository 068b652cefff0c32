/*
 * Bean into which a detail answer for one artifact is bound: coordinates, a license threat level
 * id and name, and two lists of nested license and security entries. Both lists start empty, and
 * each setter swaps a null argument for a new empty list, so readers can iterate without null
 * checks. The getters hand out the live lists, so a caller that adds to them changes this object.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import com.telralix.nexus.plugins.healthcheck.dto.GAVSecurityDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The licenses and security issues of one GAV as sent by Insight. The two lists are never null.
 */
public class ArtifactDetailDTO
{
    /**
     * Lower-case names groupid and artifactid differ from GA's groupId and artifactId, so this
     * bean binds to other property names than GA and GAV.
     */
    private String groupid;

    private String artifactid;

    private String version;

    private String licenseThreatLevelId;

    private String licenseThreatName;

    /**
     * Created here so an object whose input never mentions licenses still returns an empty list.
     */
    private List<ArtifactDetailLicenseDTO> licenses = new ArrayList<ArtifactDetailLicenseDTO>();

    private List<ArtifactDetailSecurityDTO> securityIssues = new ArrayList<ArtifactDetailSecurityDTO>();

    public String getGroupid()
    {
        return groupid;
    }

    public void setGroupid( String groupid )
    {
        this.groupid = groupid;
    }

    public String getArtifactid()
    {
        return artifactid;
    }

    public void setArtifactid( String artifactid )
    {
        this.artifactid = artifactid;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public String getLicenseThreatLevelId()
    {
        return licenseThreatLevelId;
    }

    public void setLicenseThreatLevelId( String licenseThreatLevelId )
    {
        this.licenseThreatLevelId = licenseThreatLevelId;
    }

    public String getLicenseThreatName()
    {
        return licenseThreatName;
    }

    public void setLicenseThreatName( String licenseThreatName )
    {
        this.licenseThreatName = licenseThreatName;
    }

    public List<ArtifactDetailLicenseDTO> getLicenses()
    {
        return licenses;
    }

    public void setLicenses( List<ArtifactDetailLicenseDTO> licenses )
    {
        // Null becomes a fresh empty list, so an explicit null in the input keeps the never-null
        // rule; a non-null list is stored as given, not copied.
        this.licenses = licenses != null ? licenses : new ArrayList<ArtifactDetailLicenseDTO>();
    }

    public List<ArtifactDetailSecurityDTO> getSecurityIssues()
    {
        return securityIssues;
    }

    public void setSecurityIssues( List<ArtifactDetailSecurityDTO> securityIssues )
    {
        // Same handling as setLicenses: a null argument yields an empty list, and any other list
        // is kept by reference.
        this.securityIssues = securityIssues != null ? securityIssues : new ArrayList<ArtifactDetailSecurityDTO>();
    }

    /**
     * A license of the artifact; its source is "pom" when declared in the POM, anything else when observed.
     */
    public static class ArtifactDetailLicenseDTO
    {
        private String name;

        private String source;

        public String getName()
        {
            return name;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public String getSource()
        {
            return source;
        }

        public void setSource( String source )
        {
            this.source = source;
        }
    }

    /**
     * A security issue of the artifact.
     */
    public static class ArtifactDetailSecurityDTO
        extends GAVSecurityDetails
    {
    }
}

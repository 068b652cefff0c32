/*
 * Carries one group and artifact pair with its most popular version and a capped flag, serialized
 * by XStream under the element name "ga". The no-argument constructor and setters allow
 * field-by-field filling. The four-argument constructor sets every field at once.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( GADetailDTO.ALIAS )
public class GADetailDTO
{
    /**
     * XStreamConfiguration also uses ALIAS as the element name for each entry of the gas list, so
     * changing it renames both.
     */
    public static final String ALIAS = "ga";

    private String groupId;

    private String artifactId;

    private String mostPopularVersion;

    private Boolean capped;

    public GADetailDTO()
    {
    }

    public GADetailDTO( String groupId, String artifactId, String mostPopularVersion, Boolean capped )
    {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.mostPopularVersion = mostPopularVersion;
        this.capped = capped;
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

    public String getMostPopularVersion()
    {
        return mostPopularVersion;
    }

    public void setMostPopularVersion( String mostPopularVersion )
    {
        this.mostPopularVersion = mostPopularVersion;
    }

    public Boolean getCapped()
    {
        return capped;
    }

    public void setCapped( Boolean capped )
    {
        this.capped = capped;
    }
}

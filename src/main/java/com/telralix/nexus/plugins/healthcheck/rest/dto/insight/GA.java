/*
 * Group and artifact id pair with a no-argument constructor for bean-style binding and a
 * two-argument one for direct building; GAV extends it with a version, and no field is checked for
 * null.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

/**
 * A group and artifact id as exchanged with Insight in JSON.
 */
public class GA
{
    private String groupId;

    private String artifactId;

    public GA()
    {
    }

    public GA( String groupId, String artifactId )
    {
        this.groupId = groupId;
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

    public String getArtifactId()
    {
        return artifactId;
    }

    public void setArtifactId( String artifactId )
    {
        this.artifactId = artifactId;
    }
}

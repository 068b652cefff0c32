package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

/**
 * A group id, artifact id and version as exchanged with Insight in JSON.
 */
public class GAV
    extends GA
{
    private String version;

    /**
     * For JSON mappers, as in GA; the version stays null until set.
     */
    public GAV()
    {
    }

    public GAV( String groupId, String artifactId, String version )
    {
        super( groupId, artifactId );
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }
}

// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.model;

/**
 * The identity of an artifact, e.g. "maven:org.example:demo:jar::1.0" (the classifier left empty when there is none).
 */
public class ArtifactId
{
    private final String id;

    private ArtifactId( String id )
    {
        this.id = id;
    }

    public static ArtifactId maven( String groupId, String artifactId, String extension, String classifier,
                                    String version )
    {
        return new ArtifactId( "maven:" + groupId + ':' + artifactId + ':' + extension + ':'
            + ( classifier != null ? classifier : "" ) + ':' + version );
    }

    public String getId()
    {
        return id;
    }
}

/*
 * Builds the URL prefix by putting a build number into a fixed template, so "7" gives
 * "healthcheck/7/".
 */
package com.telralix.nexus.plugins.healthcheck.ui;

public class PathPrefix
{
    
    public static final String PATH_PREFIX = "healthcheck/{buildNumber}/";

    public static String get( String buildNumber )
    {
        return PATH_PREFIX.replace( "{buildNumber}", buildNumber );
    }

}

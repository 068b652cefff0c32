/*
 * Checks that the static files served by HealthCheckNexusResourceBundle cover every file the UI
 * refers to. Each contributed resource must lie under "/healthcheck/<build number>/" and have
 * non-empty content, and its path relative to that prefix is recorded. File names are then
 * gathered from the head contribution of HealthCheckNexusIndexHtmlCustomizer and from the bundled
 * script, and each one must be among the recorded paths.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;
import com.telralix.nexus.plugins.healthcheck.service.impl.BuildNumberServiceImpl;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.sonatype.nexus.plugins.rest.StaticResource;

public class HealthCheckNexusResourceBundleTest
{
    private final BuildNumberService buildNumber = new BuildNumberServiceImpl();

    @Test
    public void everyFileThePageAsksForIsServed()
        throws Exception
    {
        String prefix = "/healthcheck/" + buildNumber.getBuildNumber() + "/";
        Set<String> served = new HashSet<String>();
        for ( StaticResource resource : new HealthCheckNexusResourceBundle( buildNumber ).getContributedResouces() )
        {
            assertTrue( resource.getPath(), resource.getPath().startsWith( prefix ) );
            InputStream content = resource.getInputStream();
            assertTrue( resource.getPath(), IOUtils.toByteArray( content ).length > 0 );
            content.close();
            // Cuts the prefix, so "/healthcheck/<build>/images/a.png" is stored as "images/a.png",
            // the relative form that the page and script use.
            served.add( resource.getPath().substring( prefix.length() ) );
        }

        String head = new HealthCheckNexusIndexHtmlCustomizer( buildNumber ).getPostHeadContribution( null );
        assertTrue( head, head.contains( "var healthCheckPluginBuildNumber = '" + buildNumber.getBuildNumber() + "'" ) );
        Set<String> asked = new HashSet<String>();
        // Captures what follows "healthcheck/<digits>/" in src or href attributes; the next line
        // requires exactly two distinct such files in the head.
        collect( Pattern.compile( "(?:src|href)=\"healthcheck/\\d+/([^\"]+)\"" ).matcher( head ), asked );
        assertEquals( 2, asked.size() );
        InputStream script = getClass().getResourceAsStream( "/static/js/nexus-healthcheck-base-all.js" );
        // Collects quoted png, gif or html names passed to img(...) or path(...) in the script,
        // with or without an "images/" prefix.
        collect( Pattern.compile( "(?:img|path)\\('((?:images/)?[\\w/.-]+\\.(?:png|gif|html))'" ).matcher( IOUtils.toString( script, "UTF-8" ) ), asked );
        for ( String file : asked )
        {
            // A bare png name gets "images/" in front, so "ok.png" is looked up as
            // "images/ok.png"; other names are looked up unchanged.
            String path = file.endsWith( ".png" ) && !file.startsWith( "images/" ) ? "images/" + file : file;
            assertTrue( path + " is not served", served.contains( path ) );
        }
        // Ensures the patterns actually matched files in the script, so the loop above did not
        // pass on almost nothing.
        assertTrue( asked.toString(), asked.size() > 10 );
    }

    /**
     * Adds group 1 of every match; the set drops repeats, so a file named twice counts once in the
     * size checks.
     */
    private static void collect( Matcher matcher, Set<String> into )
    {
        while ( matcher.find() )
        {
            into.add( matcher.group( 1 ) );
        }
    }
}

/*
 * Registers the plugin's static files with Nexus so they are served under a build-numbered path:
 * one script, one stylesheet, images and an HTML page. Each entry pairs a classpath resource under
 * /static with a public path and a MIME type. The prefix comes from PathPrefix and the same
 * BuildNumberService value the index-page customizer uses, so the URLs that customizer writes name
 * these entries.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.DefaultStaticResource;
import org.sonatype.nexus.plugins.rest.StaticResource;

@Named("HealthCheckNexusResourceBundle")
public class HealthCheckNexusResourceBundle
    extends AbstractNexusResourceBundle
{
    
    /**
     * Supplies the build number that goes into every public path below.
     */
    private final BuildNumberService buildNumberService;

    @Inject
    public HealthCheckNexusResourceBundle(BuildNumberService buildNumberService)
    {
        this.buildNumberService = buildNumberService;
    }
    
    @Override
    public List<StaticResource> getContributedResouces()
    {
        String buildNumber = buildNumberService.getBuildNumber();
        // The leading slash makes each public path absolute. With build "7", the script is
        // published at "/healthcheck/7/js/nexus-healthcheck-base-all.js", which is the
        // customizer's src with a slash added.
        String prefix = "/" + PathPrefix.get( buildNumber );
        
        List<StaticResource> result = new ArrayList<StaticResource>();
        result.add( new DefaultStaticResource(
            getClass().getResource( "/static/js/nexus-healthcheck-base-all.js" ), 
            prefix + "js/nexus-healthcheck-base-all.js",
            "text/javascript" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/healthcheck.css" ), 
            prefix + "style/healthcheck.css",
            "text/css" ) );
        // Public paths do not follow the classpath layout. Images stored under
        // /static/style/images are published under images/icons, images/buttons or directly under
        // images. Stylesheet or script references must use the published path, not the classpath
        // one.
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/license-alert.png" ), 
            prefix + "images/icons/license-alert.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/security-alert.png" ), 
            prefix + "images/icons/security-alert.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/analyze.png" ), 
            prefix + "images/buttons/analyze.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/analyze_disabled.png" ), 
            prefix + "images/buttons/analyze_disabled.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/analyzing.png" ), 
            prefix + "images/buttons/analyzing.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/unavailable.png" ), 
            prefix + "images/buttons/unavailable.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/information.png" ), 
            prefix + "images/information.png",
            "image/png" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/bar_start.gif" ), 
            prefix + "images/bar_start.gif",
            "image/gif" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/blue_body.gif" ), 
            prefix + "images/blue_body.gif",
            "image/gif" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/blue_border.gif" ), 
            prefix + "images/blue_border.gif",
            "image/gif" ) );
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/style/images/na.png" ), 
            prefix + "images/na.png",
            "image/png" ) );
        // This is the only entry that states a charset in its MIME type.
        result.add( new DefaultStaticResource( 
            getClass().getResource( "/static/tos.html" ), 
            prefix + "tos.html",
            "text/html;charset=UTF-8" ) );
        // A new list is built on each call, so the build number is read again every time Nexus
        // asks for the resources.
        return result;
    }
}

/*
 * Adds three things to the head of the Nexus index page: a script tag, a stylesheet link and an
 * inline script that sets the global variable healthCheckPluginBuildNumber. The two file URLs are
 * built from the PathPrefix for the current build number. They match the paths that
 * HealthCheckNexusResourceBundle publishes.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.rest.AbstractNexusIndexHtmlCustomizer;

@Named("HealthCheckNexusIndexHtmlCustomizer")
public class HealthCheckNexusIndexHtmlCustomizer
    extends AbstractNexusIndexHtmlCustomizer
{
    
    private final BuildNumberService buildNumberService;

    @Inject
    public HealthCheckNexusIndexHtmlCustomizer(BuildNumberService buildNumberService)
    {
        this.buildNumberService = buildNumberService;
    }
    
    @Override
    public String getPostHeadContribution( Map<String, Object> ctx )
    {
        // The build number is read once, so both URLs and the JavaScript variable use the same
        // value. For example, build "7" gives the src
        // "healthcheck/7/js/nexus-healthcheck-base-all.js".
        String buildNumber = buildNumberService.getBuildNumber();
        return
            new StringBuilder()
                .append( "<script src=\"" )
                .append( PathPrefix.get( buildNumber ) )
                .append( "js/nexus-healthcheck-base-all.js\" type=\"text/javascript\" charset=\"utf-8\"></script>" )
                .append( "<link rel=\"stylesheet\" href=\"" )
                .append( PathPrefix.get( buildNumber ) )
                .append( "style/healthcheck.css\" type=\"text/css\" media=\"screen\" title=\"no title\" charset=\"utf-8\">" )
                .append( "<script type=\"text/javascript\" charset=\"utf-8\">var healthCheckPluginBuildNumber = '" )
                .append( buildNumber )
                .append( "';</script>")
                .toString();
    }
}

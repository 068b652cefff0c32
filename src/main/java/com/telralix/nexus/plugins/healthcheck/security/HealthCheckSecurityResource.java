/*
 * Supplies the plugin's static security definitions to Nexus by returning a classpath location for
 * the inherited security resource loading to read its XML from.
 */
package com.telralix.nexus.plugins.healthcheck.security;

import javax.inject.Named;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named( "HealthCheckSecurityResource" )
public class HealthCheckSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{
    @Override
    public String getResourcePath()
    {
        return "/META-INF/nexus-healthcheck-plugin-security.xml";
    }
}

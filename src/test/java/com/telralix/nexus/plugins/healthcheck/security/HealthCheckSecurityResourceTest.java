/*
 * Checks the security configuration that HealthCheckSecurityResource builds. Each privilege is
 * flattened to its permission and method properties, and each role to its privilege and sub-role
 * lists, and both are compared against fixed strings.
 */
package com.telralix.nexus.plugins.healthcheck.security;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;
import org.sonatype.security.model.CRole;
import org.sonatype.security.model.Configuration;

public class HealthCheckSecurityResourceTest
{
    @Test
    public void privilegesOfBothPermissionsAreGrantedByRoles()
    {
        Configuration security = new HealthCheckSecurityResource().getConfiguration();
        // A TreeMap sorts by id, so toString gives the stable order that the expected strings rely
        // on.
        Map<String, String> privileges = new TreeMap<String, String>();
        for ( CPrivilege privilege : security.getPrivileges() )
        {
            Map<String, String> properties = new TreeMap<String, String>();
            for ( CProperty property : privilege.getProperties() )
            {
                properties.put( property.getKey(), property.getValue() );
            }
            // A privilege lacking a permission or method property would show up as null in the
            // string.
            privileges.put( privilege.getId(), properties.get( "permission" ) + " " + properties.get( "method" ) );
        }
        assertEquals( "{healthcheck-read=nexus:healthcheck read, healthcheck-summary-read=nexus:healthchecksummary read, "
            + "healthcheck-update=nexus:healthcheck update,read}", privileges.toString() );

        Map<String, String> roles = new TreeMap<String, String>();
        for ( CRole role : security.getRoles() )
        {
            roles.put( role.getId(), role.getPrivileges() + " " + role.getRoles() );
        }
        // healthcheck-admin holds the update privilege itself and gets read access through the
        // included healthcheck-read role.
        assertEquals( "{healthcheck-admin=[healthcheck-update] [healthcheck-read], "
            + "healthcheck-read=[healthcheck-read, healthcheck-summary-read] []}", roles.toString() );
    }
}

/*
 * Returns a persistent instance ID, read from the user Preferences node of the NexusIDService
 * package under "instanceId". On the first call, when no ID is stored yet, a random UUID with its
 * dashes stripped is created and stored.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.util.UUID;
import java.util.prefs.Preferences;

import javax.inject.Named;

@Named
public class NexusIDServiceImpl
    implements NexusIDService
{

    @Override
    public String getNexusID()
    {
        Preferences prefs = Preferences.userNodeForPackage( NexusIDService.class );
        String nexusId = prefs.get( "instanceId", null );

        if ( nexusId == null )
        {
            nexusId = UUID.randomUUID().toString().replace( "-", "" );
            prefs.put( "instanceId", nexusId );
        }

        return nexusId;        
    }

}

/*
 * Keeps the global EULA acceptance flag as a boolean in the Java user preferences node for the
 * EulaService package, so it persists outside the plugin's own files. Every write is flushed right
 * away and every read syncs first. A backing store failure is only logged at debug level, so
 * callers never see it.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Default implementation of the {@link EulaService}.
 */
@Named
@Singleton
public class EulaServiceImpl
    implements EulaService
{
    private static final String EULA_ACCEPTED_KEY = "eulaAccepted";

    private final Logger logger;

    @Inject
    public EulaServiceImpl( Logger logger )
    {
        this.logger = logger;
    }

    public void acceptEula()
    {
        Preferences prefs = getPrefs();
        prefs.putBoolean( EULA_ACCEPTED_KEY, true );
        try
        {
            prefs.flush();
        }
        catch ( BackingStoreException e )
        {
            logger.debug( "Could not flush EULA preferences", e );
        }
    }

    /**
     * Removing the key makes isEulaAccepted fall back to its default of false.
     */
    public void clearEula()
    {
        Preferences prefs = getPrefs();
        prefs.remove( EULA_ACCEPTED_KEY );

        try
        {
            prefs.flush();
        }
        catch ( BackingStoreException e )
        {
            logger.debug( "Could not flush EULA preferences", e );
        }
    }

    public boolean isEulaAccepted()
    {
        Preferences prefs = getPrefs();
        try
        {
            // Syncing the user root and then the node picks up values stored by another process
            // before reading. If sync fails, the cached value is used, and a missing key counts as
            // not accepted.
            Preferences.userRoot().sync();
            prefs.sync();
        }
        catch ( BackingStoreException e )
        {
            logger.debug( "Could not sync EULA preferences", e );
        }
        return prefs.getBoolean( EULA_ACCEPTED_KEY, false );
    }

    private Preferences getPrefs()
    {
        return Preferences.userNodeForPackage( EulaService.class );
    }
}

package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Provides access to the NexusID.
 */
public interface NexusIDService
{
    /**
     * Returns the NexusID of this instance. This ID is not transient, does not change on restarts or other lifecycle
     * operations.
     * 
     * @return The NexusID or <code>null</code> if not yet determined.
     */
    String getNexusID();
}

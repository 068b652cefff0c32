package com.telralix.nexus.plugins.healthcheck.service;

/**
 * A service for interacting with the Global EULA.
 */
public interface EulaService
{
    /**
     * Set the global EULA acceptance state to true.
     */
    void acceptEula();

    /**
     * @return the global EULA acceptance state.
     */
    boolean isEulaAccepted();
}

package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Keeps track of the web servers for the individual repositories.
 */
public interface WebServerManager
{
    /**
     * Registers or updates the web server for the specified repository.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     * @return The registered web server, never <code>null</code>.
     */
    WebServerService addWebServer( String repositoryId );

    /**
     * Gets the web server for the specified repository.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     * @return The web server for the specified repository or <code>null</code> if unknown.
     */
    WebServerService getWebServer( String repositoryId );

    /**
     * Unregisters the web server for the specified repository. Note that the filesystem contents of the web server
     * are not deleted and the data can thus be reused later when the server is re-added.
     * 
     * @param repositoryId The unique repository identifier, must not be <code>null</code>.
     */
    void removeWebServer( String repositoryId );
}

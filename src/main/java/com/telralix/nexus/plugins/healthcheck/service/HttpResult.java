package com.telralix.nexus.plugins.healthcheck.service;

import java.io.Closeable;
import java.io.InputStream;

/**
 * A streamy HTTP response wrapper.
 */
public interface HttpResult
    extends Closeable
{
    /**
     * Gets the HTTP status code of this response.
     * 
     * @return The HTTP status code.
     */
    int getStatusCode();

    /**
     * Gets the HTTP status text of this response.
     * 
     * @return The HTTP status text.
     */
    String getStatusText();

    /**
     * Gets the content of this response as stream. The stream is intentionally destructive, i.e. further calls may
     * return <code>null</code> or the stream may be empty. If the underlying HTTP response is retrievable again, a new
     * instance will be returned though.
     * 
     * @return The stream to the payload body or <code>null</code> if already consumed.
     */
    InputStream getInputStream();

    /**
     * Determines whether the remote call was successful. In case the underlying response supports resuming of an
     * interrupted connection, the return value is not solely based on the status code, but it is assumed that a former
     * response was successful.
     * 
     * @return <code>true</code> if the remote call seems to have succeeded, <code>false</code> otherwise.
     */
    boolean isSuccess();

    /**
     * Releases any resources associated with this response. Further calls may fail for this instance.
     */
    @Override
    void close();
}

/*
 * Copies the status code and reason phrase of an Apache HttpClient response and holds on to the
 * entity's content stream. A missing entity or null content is replaced by an empty stream, so
 * getInputStream here never returns null. The stream is the live one, so it can be read only once,
 * and close shuts it quietly.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * A streamy HTTP response wrapper.
 */
public class HttpResultImpl
    implements HttpResult
{
    private final int statusCode;

    private final String statusText;

    private final InputStream is;

    /**
     * Creates a new result from the specified HTTP response.
     * 
     * @param response The HTTP response, must not be <code>null</code>.
     */
    public HttpResultImpl( HttpResponse response )
        throws IOException
    {
        StatusLine status = response.getStatusLine();
        this.statusCode = status.getStatusCode();
        this.statusText = status.getReasonPhrase();

        HttpEntity entity = response.getEntity();
        InputStream is = ( entity != null ) ? entity.getContent() : null;
        this.is = ( is != null ) ? is : new ByteArrayInputStream( new byte[0] );
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public InputStream getInputStream()
    {
        return is;
    }

    public boolean isSuccess()
    {
        // Any 2xx counts as success; for example 204 gives true and 304 gives false.
        return statusCode >= 200 && statusCode < 300;
    }

    public void close()
    {
        IOUtils.closeQuietly( is );
    }

}

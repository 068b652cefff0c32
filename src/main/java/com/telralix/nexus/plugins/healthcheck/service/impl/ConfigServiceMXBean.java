/*
 * Publishes the scan rate and HTTP timeout getters and setters as a JMX MXBean.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

/**
 * JMX mirror of {@link ConfigService}.
 */
public interface ConfigServiceMXBean
{
    int getScanRate();

    void setScanRate( int scanRate );

    int getHttpTimeout();

    void setHttpTimeout( int httpTimeout );
}

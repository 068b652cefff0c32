package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The licensing of the open-source host: there is no license, so there are neither detailed reports nor alert data.
 */
@Named
@Singleton
public class LicenseServiceImpl
    implements LicenseService
{
    private static final String DEFAULT_INSIGHT_URL = "https://insight.telralix.com";

    @Override
    public String getDefaultInsightUrl()
    {
        return DEFAULT_INSIGHT_URL;
    }

    @Override
    public String getLicenseId()
    {
        // Null, because there is no license; callers must not expect an id.
        return null;
    }

    @Override
    public boolean isDetailedReportSupported()
    {
        // Always false, like the alert data check below, matching the absent license.
        return false;
    }

    @Override
    public boolean isSearchAlertDataSupported()
    {
        return false;
    }
}

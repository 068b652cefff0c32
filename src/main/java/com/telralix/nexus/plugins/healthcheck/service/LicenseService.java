package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Reports what the current license permits and supplies the Insight URL used when none is
 * configured.
 */
public interface LicenseService
{

    /**
     * @return the default Insight URL based on current license status.
     */
    String getDefaultInsightUrl();

    /**
     * @return the license ID
     */
    String getLicenseId();

    /**
     * @return {@code true} if the current license supports detailed reporting
     */
    boolean isDetailedReportSupported();

    /**
     * @return {@code true} if the current license supports data from the Alert Database
     */
    boolean isSearchAlertDataSupported();

}

/*
 * Mutable holder for one artifact's group, artifact and version, its declared and observed
 * licenses, its security details, and a license threat level id and name. The scalar fields start
 * as null and are filled through setters. The three lists start empty and grow only through the
 * add methods. Each list getter returns the live field, so a caller that changes a returned list
 * changes this object as well.
 */
package com.telralix.nexus.plugins.healthcheck.dto;

import java.util.ArrayList;
import java.util.List;

public class GAVDetails
{
        private String groupId;
        private String artifactId;
        private String version;
        /**
         * Initialised here and never reassigned, so the getter never returns null and add can be
         * called at once. Entries keep call order, and duplicates are kept.
         */
        private List<String> declaredLicenses = new ArrayList<String>();
        private List<String> observedLicenses = new ArrayList<String>();
        /**
         * Like the license lists, this list is exposed directly by its getter and filled only
         * through addSecurityDetail.
         */
        private List<GAVSecurityDetails> securityDetails = new ArrayList<GAVSecurityDetails>();
        private String licenseThreatLevelId;
        private String licenseThreatName;

        public String getArtifactId()
        {
            return artifactId;
        }

        public String getGroupId()
        {
            return groupId;
        }

        public String getVersion()
        {
            return version;
        }

        public void setArtifactId(String artifactId)
        {
            this.artifactId = artifactId;
        }

        public void setGroupId(String groupId)
        {
            this.groupId = groupId;
        }

        public void setVersion(String version)
        {
            this.version = version;
        }

        public List<String> getDeclaredLicenses()
        {
            return declaredLicenses;
        }

        public List<String> getObservedLicenses()
        {
            return observedLicenses;
        }

        public void addDeclaredLicense(String declaredLicense)
        {
            declaredLicenses.add(declaredLicense);
        }

        public void addObservedLicense(String observedLicense)
        {
            observedLicenses.add(observedLicense);
        }

        public List<GAVSecurityDetails> getSecurityDetails()
        {
            return securityDetails;
        }

        /**
         * Appends a single entry to the list. ArrayList also accepts null and stores it as an
         * element.
         */
        public void addSecurityDetail(GAVSecurityDetails securityDetails)
        {
            this.securityDetails.add(securityDetails);
        }

        public String getLicenseThreatLevelId()
        {
            return licenseThreatLevelId;
        }

        public String getLicenseThreatName()
        {
            return licenseThreatName;
        }

        public void setLicenseThreatLevelId(String licenseThreatLevelId)
        {
            this.licenseThreatLevelId = licenseThreatLevelId;
        }

        public void setLicenseThreatName(String licenseThreatName)
        {
            this.licenseThreatName = licenseThreatName;
        }
}

/*
 * Plain bean for one security issue: a reference id, source, summary, link and severity, each with
 * a getter and setter and no checks. ArtifactDetailDTO.ArtifactDetailSecurityDTO extends it
 * unchanged, so these are also the fields bound for each entry of that DTO's security list.
 */
package com.telralix.nexus.plugins.healthcheck.dto;

/**
 * One security issue of an artifact, as listed in {@link GAVDetails}.
 */
public class GAVSecurityDetails
{
        private String refid;
        private String source;
        private String summary;
        private String url;
        /**
         * Boxed so a missing severity stays null instead of defaulting to 0.0; callers that unbox
         * it must check for null first.
         */
        private Float severity;

        public String getRefid()
        {
            return refid;
        }

        public void setRefid(String refid)
        {
            this.refid = refid;
        }

        public String getSource()
        {
            return source;
        }

        public void setSource(String source)
        {
            this.source = source;
        }

        public String getSummary()
        {
            return summary;
        }

        public void setSummary(String summary)
        {
            this.summary = summary;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public Float getSeverity()
        {
            return severity;
        }

        public void setSeverity(Float severity)
        {
            this.severity = severity;
        }
}

/*
 * Holds a single nexusId value, serialized by XStream as the root element "info"; the field stays
 * null until setNexusId is called.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( RepositoryHealthCheckInfoDTO.ALIAS )
public class RepositoryHealthCheckInfoDTO
{
    public static final String ALIAS = "info";

    private String nexusId;

    public String getNexusId()
    {
        return nexusId;
    }

    public void setNexusId( String nexusId )
    {
        this.nexusId = nexusId;
    }
}

/*
 * Groups per-repository health check statuses with an eulaAccepted flag, serialized under the root
 * element "repositories". Entries are either added one at a time through addRepository, which
 * creates the list on first use, or replaced wholesale through setRepositories.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( RepositoryHealthCheckStatusListDTO.ALIAS )
public class RepositoryHealthCheckStatusListDTO
{
    public static final String ALIAS = "repositories";

    private List<RepositoryHealthCheckStatusDTO> repositories;

    /**
     * A primitive boolean defaults to false and is never null, so it is always written, unlike the
     * list, which stays null until first set or added to.
     */
    private boolean eulaAccepted;

    public List<RepositoryHealthCheckStatusDTO> getRepositories()
    {
        return repositories;
    }

    public void setRepositories( List<RepositoryHealthCheckStatusDTO> repositories )
    {
        this.repositories = repositories;
    }

    public void addRepository( RepositoryHealthCheckStatusDTO repository )
    {
        if ( repositories == null )
        {
            repositories = new ArrayList<RepositoryHealthCheckStatusDTO>();
        }

        repositories.add( repository );
    }

    public boolean isEulaAccepted()
    {
        return eulaAccepted;
    }

    public void setEulaAccepted( boolean eulaAccepted )
    {
        this.eulaAccepted = eulaAccepted;
    }
}

/*
 * Wraps a list of GAVDetailDTO entries under the root element "gavs". addGAVDetailDTO creates the
 * backing ArrayList on first use, so getGAVDetailDTOs yields null until something is added or set.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( GAVDetailListDTO.ALIAS )
public class GAVDetailListDTO
{
    public static final String ALIAS = "gavs";
    
    private List<GAVDetailDTO> gavs;
    
    public List<GAVDetailDTO> getGAVDetailDTOs()
    {
        return gavs;
    }

    public void setGAVDetailDTOs( List<GAVDetailDTO> gavs )
    {
        this.gavs = gavs;
    }

    public void addGAVDetailDTO( GAVDetailDTO gav )
    {
        if ( gavs == null )
        {
            gavs = new ArrayList<GAVDetailDTO>();
        }

        gavs.add( gav );
    }
}

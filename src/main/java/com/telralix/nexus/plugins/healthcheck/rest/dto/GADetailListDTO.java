/*
 * Wraps a list of GADetailDTO entries for serialization under the root element "gas". The list
 * stays null until the first addGADetailDTO call creates it, so getGADetailDTOs returns null for
 * an empty wrapper.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( GADetailListDTO.ALIAS )
public class GADetailListDTO
{
    public static final String ALIAS = "gas";

    private List<GADetailDTO> gas;

    public List<GADetailDTO> getGADetailDTOs()
    {
        return gas;
    }

    public void setGADetailDTOs( List<GADetailDTO> gas )
    {
        this.gas = gas;
    }

    public void addGADetailDTO( GADetailDTO ga )
    {
        if ( gas == null )
        {
            gas = new ArrayList<GADetailDTO>();
        }

        gas.add( ga );
    }
}

/*
 * Converts a coupler entity into its REST transfer object, carrying only the serial number as text
 * and returning null when no coupler is given.
 */
package com.welvera.knxng.rest.knx.communication.mapper;

import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.knxng.rest.knx.communication.dto.CouplerDTO;

public class CouplerMapper {

    private CouplerMapper() {
    }

    public static CouplerDTO getCouplerDTOFromCoupler(final Coupler coupler) {
        return (coupler != null) ? new CouplerDTO(coupler.getSerialNumber().toString()) : null;
    }

}

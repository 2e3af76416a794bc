/*
 * Declares the coupler REST operations: starting discovery, resolving a conflict from a numeric
 * action code, and reading the current coupler.
 */
package com.welvera.knxng.services.rest.knx.communication;

import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.knxng.rest.knx.communication.dto.CouplerDTO;

public interface KnxCouplerRestService {

    Integer setConflict(int action) throws KnxCouplerException;

    void discover() throws KnxCouplerException;

    CouplerDTO getCurrentCoupler();
}

package com.welvera.easy.services.knx;

/**
 * Abstract base for SEC implementations of the MasterResetService.
 *
 */
public abstract class AbstractMasterResetServiceSECImpl extends AbstractMasterResetService {

	
}

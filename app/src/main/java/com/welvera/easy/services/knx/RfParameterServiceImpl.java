/*
 * Wraps each parameter read and write of ParameterServiceImpl in RF coupler filtering, and is
 * registered as the ParameterService for RF media. Each override builds the same filter set
 * (point-to-point broadcast routed plus localization mode), then starts and locks it on the
 * injected controller. It then delegates to the superclass and releases the filters in a finally
 * block, whether the call succeeds or throws. ChannelException and AbstractKnxException failures
 * are rethrown as a ChannelException with PARAMETER_ERROR, keeping the original as cause. The
 * controller must be bound before any call, since each override uses it first.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.services.channel.ParameterService;
import com.welvera.knxng.common.AbstractKnxException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameter Service implementation (with RF media)
 */
@Component
@Service(ParameterService.class)
@Properties({ @Property(name = "propertyMedia", value = "RF") })
public class RfParameterServiceImpl extends ParameterServiceImpl {

	Logger logger = LoggerFactory.getLogger(this.getClass());

  // Assigned through bindCouplerFiltersControllerService and set back to null by the matching
  // unbind, so it is null between an unbind and the next bind.
  @Reference
  CouplerFiltersControllerService couplerFiltersControllerService;


  @Override
  public Parameter readParameter(IndividualAddress pi, Parameter parameter) throws ChannelException {

    // Stays null when the superclass call throws; the method then leaves through the rethrow, so
    // this value is returned only after a successful read.
    Parameter returnedParameter = null;
    // Filters are started inside the try, so the finally block still unlocks them when starting
    // itself throws an AbstractKnxException.
    try {
        // Start filters for read parameter in RF mode
        couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
    	returnedParameter = super.readParameter(pi, parameter);
    	logger.debug("Parameter found : " + returnedParameter.getValue());
    } catch (ChannelException | AbstractKnxException e) {
    	logger.debug("Parameter not found");
    	// A ChannelException from the superclass is rewrapped as well, so callers see
    	// PARAMETER_ERROR as the outer code for both caught types, with the original error as its
    	// cause.
    	throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
    } finally{
        // Stop filters 
        couplerFiltersControllerService.unlockAndStopFilters();
    }

    return returnedParameter;
  }
  
  @Override
  public void writeParameter(IndividualAddress pi, Parameter parameter) throws ChannelException {
    try {
      // Start filters
      couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        super.writeParameter(pi, parameter);
    
    } catch (ChannelException | AbstractKnxException e) {
      throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
    } finally{
      // Stop filters 
      couplerFiltersControllerService.unlockAndStopFilters();
    }
  }

  // This variant passes the object index, property id, element count, start index and raw bytes
  // unchanged to the superclass, inside the same filter lock and release.
  @Override
  public void writeParameter(IndividualAddress individualAddress, int objectIndex, int propertyId,
          int count, int startIndex, byte[] data) throws ChannelException {
    try {
      // Start filters
      couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
      super.writeParameter(individualAddress, objectIndex, propertyId, count, startIndex, data);
    } catch (ChannelException | AbstractKnxException e) {
      throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
    } finally{
      // Stop filters 
      couplerFiltersControllerService.unlockAndStopFilters();
    }
  }
  
  @Override
  public void writeParameters(IndividualAddress pi, List<Parameter> parameters) throws ChannelException {
    try {
      // Start filters
      couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        super.writeParameters(pi, parameters);
    
    } catch (ChannelException | AbstractKnxException e) {
      throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
    } finally{
      // Stop filters 
      couplerFiltersControllerService.unlockAndStopFilters();
    }
  }
  
  // Private parameters follow the same pattern: lock the filters, delegate with the default value
  // array and count as given, then unlock in finally.
  @Override
  public void writePrivateParameters(IndividualAddress address, byte[] defaultValueArray,
          int count, List<Parameter> parameters) throws ChannelException {
    try {
        // Start filters
        couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                .withLocalizationMode().build());
        
        super.writePrivateParameters(address, defaultValueArray, count, parameters);
        
    } catch (ChannelException | AbstractKnxException e) {
        throw new ChannelException(e, ChannelExceptionCode.PARAMETER_ERROR);
    } finally{
        // Stop filters 
        couplerFiltersControllerService.unlockAndStopFilters();
    }

  }
  
  protected void bindCouplerFiltersControllerService(
      CouplerFiltersControllerService couplerFiltersControllerService) {
    this.couplerFiltersControllerService = couplerFiltersControllerService;
  }
  
  // Clears the field only when the departing service is the one currently held, so an unbind that
  // arrives after a replacement was bound keeps the newer reference.
  protected void unbindCouplerFiltersControllerService(
          CouplerFiltersControllerService couplerFiltersControllerService) {
        if( this.couplerFiltersControllerService  == couplerFiltersControllerService )
         this.couplerFiltersControllerService  =  null;
  }

}

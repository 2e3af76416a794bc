/*
 * Master reset service for the FEC profile on TP media. It factory-resets or restarts a product
 * through the communicator inherited from AbstractMasterResetService, and wraps communicator
 * errors in MasterResetException. Restart then waits until the product is back or a deadline built
 * from the configured restart timeout passes.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.MasterResetService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

@Component(label = "FEC master reset service", immediate = true, metatype = true)
@Service(value = MasterResetService.class)
@Properties({
    // These Profile and Media values match what getProfileProperty and getMediaTypeProperty
    // return.
    @Property(label="Profile",name="Profile",value="FEC"),
    @Property(label="Media",name="Media",value="TP"),
    @Property(label="restart.timeout",description="Product restart timeout, in seconds", name ="restart.timeout",intValue=20000),
})
public class MasterResetServiceFECImpl extends AbstractMasterResetService {
  
  @Override
  public void factoryReset(IndividualAddress addr, SerialNumber serialNumber, Integer configurationObjectIndex) throws MasterResetException {
    try {
      // Only the address is used; the serial number and configuration object index are ignored.
      communicator.factoryReset(addr);
    }catch (KnxCommunicatorException e) {
      throw new MasterResetException("Error while Factory Reset for : "+addr.getAddress(),e);
    }
  }
  
  @Override
  public void restart(IndividualAddress addr, Integer configurationObjectIndex, SerialNumber serialNumber) throws MasterResetException {
    final int timeout=300;
    // The deadline is fixed before restart is sent, so time spent in that call counts against it.
    // getRestartTimeoutTime is added as milliseconds.
    final long maximumTime = DateTime.now().plusMillis(getRestartTimeoutTime()).getMillis();
    try {
      communicator.restart(addr);
      waitForRestartToFinish(addr, timeout, maximumTime);
    }catch (KnxCommunicatorException e) {
        throw new MasterResetException("Error while restarting : "+addr.getAddress(),e);
    }
  }
  
  @Override  
  public void factoryResetUnknownProducts() throws MasterResetException {
  	// Throws an unchecked exception rather than MasterResetException, so callers expecting only
  	// the declared exception will not catch it.
  	throw new UnsupportedOperationException("factoryResetUnknownProducts not implemented for MasterResetServiceFECImpl.");
  }
  
  @Override
  public String getProfileProperty() {
    return "FEC";
  }
  
  @Override
  public String getMediaTypeProperty() {
    return "TP";
  }

}

package com.welvera.easy.simu.datalink.rest;

import com.welvera.easy.simu.datalink.rest.dto.SimulatedProductDTO;

import java.io.InputStream;
import java.util.Collection;

import javax.ws.rs.core.Response;

/**
 * Contract of the simulation REST endpoints. The implementation maps each method to a path under
 * /v1/system/simulation. The import flag is passed through to the file manager as the
 * reset-to-factory option.
 */
public interface SimulatorRestService {
  /**
   * reset the simulation.
   */
  void reset();

  /**
   * export the simulation data to a file.
   */
  Response export();

  /**
   * import a file into the simulation.
   */
  Response importSimulationData(InputStream fileInputStream, String fileName,
      boolean isRestoreDefault);

  /**
   * GET the simulation file name.
   */
  Response getSimulationFileName();

  /**
   * GET the simulated products list.
   */
  Collection<SimulatedProductDTO> getProducts(String language);

  /**
   * EXTERN Sets a simulated product to connected.
   *
   * @param serialNumberString The serial number of the device.
   */
  void setConnected(String serialNumberString);

  /**
   * EXTERN Sets a simulated product to disconnected.
   *
   * @param serialNumberString The serial number of the device.
   */
  void setDisconnected(String serialNumberString);

  /**
   * Ask if a simulation file is loading.
   */
  Response getLoadingSimulationState();
}

/*
 * Exposes the simulation over REST under /v1/system/simulation, each endpoint delegating to an
 * injected service. The product DAO serves reset, the file name, the product list and connect
 * state. The file manager serves export and import, and the data creator serves the loading flag.
 * The mapper turns the products into DTOs. Reset is the only endpoint that also posts an event, on
 * the internal bus RESET topic that the event dispatcher relays to REST clients. The component
 * runtime binds and unbinds all five references.
 */
package com.welvera.easy.simu.datalink.rest.impl;

import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.simu.datalink.SimulationDataCreator;
import com.welvera.easy.simu.datalink.SimulationFileManager;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.SimulatedProductDAO;
import com.welvera.easy.simu.datalink.rest.SimulatorRestService;
import com.welvera.easy.simu.datalink.rest.dto.SimulatedProductDTO;
import com.welvera.easy.simu.datalink.rest.mapper.SimulatedProductMapper;
import com.welvera.osgi.fw.utils.file.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Path("/v1/system/simulation")
@Component
@Service
@Property(name = "Publish", value = "true")
public class SimulatorRestServiceImpl implements SimulatorRestService {

  @Reference
  private SimulatedProductDAO simulatedProductDAO;

  @Reference
  private SimulationFileManager simulationFileManager;

  @Reference
  private SimulatedProductMapper simulatedProductMapper;

  @Reference
  private SimulationDataCreator simulationDataCreatorImpl;

  @Reference
  private EventAdmin ea;

  @POST
  @Path("/reset")
  @Override
  public void reset() {
    // The DAO is reinitialised with both arguments null first, and only then is the RESET event
    // posted with an empty property map, so listeners are notified after the init call has
    // returned.
    simulatedProductDAO.init(null, null);
    Map<String, String> properties = new HashMap<String, String>();
    ea.postEvent(new Event("com/welvera/knxng/services/simulation/bus/RESET", properties));
  }

  @POST
  @Path("/export")
  @Produces("application/octet-stream")
  @Override
  public Response export() {
    return getResponse(simulationFileManager.exportSimulationData());
  }

  /**
   * Builds the export response from a file path. A null path gives 204 No Content. Otherwise the
   * response is 200 with the file as body and a Content-Disposition header naming it as an
   * attachment; for example, path /tmp/sim.xml gives filename="sim.xml".
   */
  private Response getResponse(String filePathString) {
    Response.ResponseBuilder responseBuilder = Response.noContent();
    if (filePathString != null) {
      File file = Paths.get(filePathString).toFile();
      // The anonymous subclass keeps File as the entity's generic type, so the JAX-RS runtime can
      // pick a writer for it.
      GenericEntity<File> entity = new GenericEntity<File>(file) {};
      responseBuilder = Response.ok(entity);
      responseBuilder.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
    }
    return responseBuilder.build();
  }

  @POST
  @Path("/import")
  @Consumes("multipart/form-data")
  @Override
  public Response importSimulationData(
      @FormDataParam("file") InputStream fileInputStream,
      @FormDataParam("filename") String filename,
      @FormDataParam("resetfactory") boolean resetFactory) {
    // The client-supplied file name goes through sanitizeFileName before the file manager sees it.
    // The boolean result picks 204 on success or 500 on failure, with no error body.
    boolean exportSuccess = simulationFileManager.importSimulationData(
        new FileUtils().sanitizeFileName(filename), fileInputStream, resetFactory);
    if (exportSuccess) {
      return Response.noContent().build();
    }
    return Response.serverError().build();
  }

  @GET
  @Path("/getSimulationFileName")
  @Produces("text/plain")
  @Override
  public Response getSimulationFileName() {
    final String simulationFileName = simulatedProductDAO.getSimulationFileName();
    // A null name from the DAO yields 204 No Content instead of a 200 with an empty text body.
    if (simulationFileName == null) {
      return Response.noContent().build();
    } else {
      return Response.ok(simulationFileName).build();
    }
  }

  @GET
  @Path("/getLoadingSimulationState")
  @Produces("text/plain")
  @Override
  public Response getLoadingSimulationState() {
    boolean isLoading = simulationDataCreatorImpl.getCreatingSimulationState();
    // The boolean is returned as the plain-text entity, with status 200 in both states.
    return Response.ok(isLoading).build();
  }

  @GET
  @Path("/products")
  @Produces("application/json")
  @Override
  public Collection<SimulatedProductDTO> getProducts(@HeaderParam("language") String language) {

    // Every product in the DAO is mapped, and the language request header is passed through so the
    // mapper can translate product names; a missing header arrives here as null.
    final Collection<SimulatedProduct> simulatedProducts = simulatedProductDAO.getAll();

    return simulatedProductMapper.simulatedProductsTosimulatedProductsDTO(simulatedProducts,
        language);
  }

  @POST
  @Path("/product/{serial}/connected")
  @Override
  public void setConnected(@PathParam("serial") String serial) {
    // The path segment is wrapped in a SerialNumber before the DAO call, and the endpoint returns
    // no body.
    final SerialNumber SerialNumberobj = new SerialNumber(serial);
    simulatedProductDAO.connectProduct(SerialNumberobj);
  }

  @POST
  @Path("/product/{serial}/disconnected")
  @Override
  public void setDisconnected(@PathParam("serial") String serial) {
    final SerialNumber SerialNumberobj = new SerialNumber(serial);
    simulatedProductDAO.disconnectProduct(SerialNumberobj);
  }

  protected void bindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
    this.simulatedProductDAO = simulatedProductDAO;
  }

  /**
   * As with every unbind here, the field is cleared only when the departing service is the bound
   * one, so a late unbind cannot null out a replacement.
   */
  protected void unbindSimulatedProductDAO(SimulatedProductDAO dao) {
    if (this.simulatedProductDAO == dao) {
      this.simulatedProductDAO = null;
    }
  }

  protected void bindSimulationFileManager(SimulationFileManager simulationFileManager) {
    this.simulationFileManager = simulationFileManager;
  }

  protected void unbindSimulationFileManager(SimulationFileManager manager) {
    if (this.simulationFileManager == manager) {
      this.simulationFileManager = null;
    }
  }

  protected void bindSimulatedProductMapper(SimulatedProductMapper simulatedProductMapper) {
    this.simulatedProductMapper = simulatedProductMapper;
  }

  protected void unbindSimulatedProductMapper(SimulatedProductMapper mapper) {
    if (this.simulatedProductMapper == mapper) {
      this.simulatedProductMapper = null;
    }
  }

  protected void bindSimulationDataCreatorImpl(SimulationDataCreator simulationDataCreatorImpl) {
    this.simulationDataCreatorImpl = simulationDataCreatorImpl;
  }

  protected void unbindSimulationDataCreatorImpl(SimulationDataCreator creator) {
    if (this.simulationDataCreatorImpl == creator) {
      this.simulationDataCreatorImpl = null;
    }
  }

  protected void bindEa(EventAdmin ea) {
    this.ea = ea;
  }

  protected void unbindEa(EventAdmin admin) {
    if (this.ea == admin) {
      this.ea = null;
    }
  }
}

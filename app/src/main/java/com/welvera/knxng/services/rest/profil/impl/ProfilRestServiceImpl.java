/*
 * Exposes the default installer profile as JSON at /v1/system/profil: GET reads it, POST adds it,
 * PUT updates it and DELETE removes it. Each request body is converted to an entity by a private
 * mapper, handed to the InstallerManager, and the manager's result is converted back. The manager
 * comes from OSGi through bindInstallerManager or from the one-argument constructor, and it is
 * null until one of them sets it. InstallerExceptions are not caught here, so they reach the
 * JAX-RS runtime and its exception mapper.
 */
package com.welvera.knxng.services.rest.profil.impl;

import com.welvera.knxng.rest.profil.dto.InstallerDTO;
import com.welvera.knxng.rest.profil.mapper.AbstractProfilMapper;
import com.welvera.knxng.rest.profil.mapper.AbstractProfilMapperImpl;
import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.knxng.services.installation.exception.InstallerException;
import com.welvera.knxng.services.rest.profil.ProfilRestService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/system/profil")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ProfilRestServiceImpl implements ProfilRestService {

  @Reference
  InstallerManager installerManager;

  /**
   * The mapper implementation holds no fields, so this one instance serves every request.
   */
  private final AbstractProfilMapper profilMapper = new AbstractProfilMapperImpl();

  public ProfilRestServiceImpl() {
  }

  public ProfilRestServiceImpl(InstallerManager installerManager) {
    this.installerManager = installerManager;
  }

  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public InstallerDTO getInstaller() throws InstallerException {
    Installer installer = installerManager.getDefaultInstaller();
    return profilMapper.installerToInstallerDTO(installer);
  }

  @Override
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public InstallerDTO addInstaller(InstallerDTO installerDTO) throws InstallerException {
    Installer installer = profilMapper.installerDTOToInstaller(installerDTO);
    installerManager.addDefaultInstaller(installer);
    // The default installer is read again after adding it, so the response shows the manager's
    // stored copy rather than the request body.
    installer = installerManager.getDefaultInstaller();
    return profilMapper.installerToInstallerDTO(installer);
  }

  @Override
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public InstallerDTO updateInstaller(InstallerDTO installerDTO) throws InstallerException {
    Installer installer = profilMapper.installerDTOToInstaller(installerDTO);
    // The manager's returned installer is mapped back, not the converted input, so the response
    // reflects what was stored.
    Installer updatedInstaller = installerManager.updateDefaultInstaller(installer);
    return profilMapper.installerToInstallerDTO(updatedInstaller);
  }

  @Override
  @PUT
  @Path("/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public InstallerDTO updateInstaller(@PathParam("id") Long id, InstallerDTO installerDTO) throws InstallerException {
    Installer installer = profilMapper.installerDTOToInstaller(installerDTO);
    Installer updatedInstaller = installerManager.updateDefaultInstaller(installer);
    return profilMapper.installerToInstallerDTO(updatedInstaller);
  }

  @Override
  @DELETE
  public void deleteInstaller() throws InstallerException {
    installerManager.deleteDefaultInstaller();
  }

  protected void bindInstallerManager(InstallerManager installerManager) {
    this.installerManager = installerManager;
  }

  /**
   * Clears the field only when the departing service is the one currently bound. This way, a late
   * unbind of an older manager after a rebind does not drop the current one.
   */
  protected void unbindInstallerManager(InstallerManager manager) {
    if (installerManager == manager) {
      installerManager = null;
    }
  }

}

/*
 * Serves the installation endpoints under /v1/system/installations and turns each request into
 * calls on the bound installation services. Reads, creation, copy, update and deletion go through
 * InstallationManagerAdmin, with AbstractInstallationMapperImpl converting between Installation
 * entities and InstallationDTOs in both directions. Opening goes through InstallationDAO, and
 * exports go through the InstallationFileManager held in installationSwitcher. Operations on a
 * single installation look the id up first and throw InstallationNotFoundException with a shared
 * formatted message when nothing is found. Both exports finish by saving the installation through
 * updateInstallation so that its last export date is stored.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.StatusInstallationOnBusDTO;
import com.welvera.knxng.rest.installation.mapper.AbstractInstallationMapper;
import com.welvera.knxng.rest.installation.mapper.AbstractInstallationMapperImpl;
import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.utils.InstallationFileNameUtils;
import com.welvera.knxng.services.rest.installation.InstallationRestService;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/system/installations")
@Component
@Service
@Property(name = "Publish", value = "true")
public class InstallationRestServiceImpl implements InstallationRestService {

	private static final String INSTALLATION_TO_COPY_DOESNT_EXIST = "Installation to copy doesn't exist.";
	/**
	 * Formatted with the requested id, so id 42 gives "Installation with id 42 not found"; it is
	 * shared by the lookups, open, both exports and the warning in addInstallationToList.
	 */
	private static final String INSTALLATION_WITH_ID_NOT_FOUND = "Installation with id %s not found";

	@Reference
	InstallationManagerAdmin installationManagerAdmin;

	@Reference
	InstallationFileManager installationSwitcher;

	@Reference
	private InstallationDAO installationDAO;
	 
	@Reference
	InstallerManager installerManager;
	
	@Reference
	KnxCouplerService couplerService;

	/**
	 * One mapper instance is created per component and reused by every endpoint.
	 */
	private final AbstractInstallationMapper installationMapper = new AbstractInstallationMapperImpl();

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * No-argument constructor used when the component framework creates the instance; the
	 * references are then filled in through the bind methods.
	 */
	public InstallationRestServiceImpl() {

	}

	/**
	 * Sets only the manager and the file manager; installationDAO, installerManager and
	 * couplerService stay null unless their bind methods are called.
	 */
	public InstallationRestServiceImpl(InstallationManagerAdmin installationManagerAdmin, InstallationFileManager installSwitcherService) {
		this.installationManagerAdmin = installationManagerAdmin;
		this.installationSwitcher = installSwitcherService;
	}

	@Override
	@GET
	@ETagCache
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public InstallationDTO getInstallation(@PathParam("id") Long id) throws InstallationException {
		Installation installation = installationManagerAdmin.getInstallationById(id);

		// A null result from the manager becomes InstallationNotFoundException rather than an
		// empty body.
		if (installation == null) {
			throw new InstallationNotFoundException(String.format(INSTALLATION_WITH_ID_NOT_FOUND, id));
		} 
		return installationMapper.installationToInstallationDTO(installation);
	}

	@Override
	@GET
	@ETagCache
	@Produces(MediaType.APPLICATION_JSON)
	public List<InstallationDTO> getInstallations(@QueryParam("id") List<Long> ids) {
		List<Installation> installations = new ArrayList<>();

		// Null and empty both select the all-installations branch. With ids, the result keeps
		// their order and skips misses: ?id=1&id=99&id=1, with 99 unknown, yields installation 1
		// twice.
		if (ids != null && !ids.isEmpty()) {
			// We must return the list of installations for the ids. The error
			// in getting one installation must not impact the whole operation
			for (Long id : ids) {
				addInstallationToList(installations, id);
			}
		} else {
			// if the list is empty, we must return all installations
			installations = installationManagerAdmin.getInstallations();
		}

		return installationMapper.installationsToInstallationDTOs(installations);
	}

	@Override
	@GET
	@Path("/current")
	@Produces(MediaType.APPLICATION_JSON)
	public InstallationDTO getCurrentInstallation() throws InstallationException {
		// The manager's current installation is mapped directly, without the not-found check that
		// getInstallation makes.
		Installation installation = installationManagerAdmin.getCurrentInstallation();
		return installationMapper.installationToInstallationDTO(installation);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Override
	public InstallationDTO addInstallation(final InstallationDTO installationDTO) throws InstallationException {
		Installation installation = installationMapper.installationDTOToInstallation(installationDTO);
		InstallationDTO installationDTOToReturn = null;

		// The stored installation is read back by the returned id, so the response shows what the
		// manager saved rather than the request body as mapped.
		Long id = installationManagerAdmin.addInstallation(installation);
		Installation installationById = this.installationManagerAdmin.getInstallationById(id);
		installationDTOToReturn = installationMapper.installationToInstallationDTO(installationById);

		return installationDTOToReturn;
	}

	@Override
	@POST
	@Path("/{id}/copy")
	@Produces(MediaType.APPLICATION_JSON)
	public InstallationDTO copyInstallation(@PathParam("id") Long id) throws InstallationException {
		// A null id from the manager means the source was not found. Otherwise the copy is loaded
		// through getInstallation, which can still throw not-found for the new id.
		Long copiedInstallationId = installationManagerAdmin.copyInstallationById(id);
		if (copiedInstallationId == null) {
			throw new InstallationNotFoundException(INSTALLATION_TO_COPY_DOESNT_EXIST);
		}

		return getInstallation(copiedInstallationId);
	}

	@Override
	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public InstallationDTO updateInstallation(@PathParam("id") Long id, final InstallationDTO installationDTO)
			throws InstallationException {
		// The path id replaces any id in the body, so a PUT to /7 with a body carrying id 3
		// updates installation 7.
		Installation installation = installationMapper.installationDTOToInstallation(installationDTO);
		// The id passed as path param must be set on the installation to update
		installation.setId(id);

		Installation installationUpdated = installationManagerAdmin.updateInstallation(installation, false);
		return installationMapper.installationToInstallationDTO(installationUpdated);
	}

	@Override
	@DELETE
	@Path("/{id}")
	public void deleteInstallation(@PathParam("id") Long id) throws InstallationException {
		installationManagerAdmin.deleteInstallationById(id);
	}

	/**
	 * add the installation corresponding to an id to the installation list.
	 * 
	 * @param installations
	 * @param id
	 */
	private void addInstallationToList(final List<Installation> installations, Long id) {
		// Failures are handled per id: an InstallationException is logged as a warning and
		// swallowed, and a null result is skipped, so one bad id never fails the whole list.
		try {
			Installation installation = installationManagerAdmin.getInstallationById(id);
			if (installation != null) {
				installations.add(installation);
			}
		} catch (InstallationException e) {
			logger.warn(String.format(INSTALLATION_WITH_ID_NOT_FOUND, id), e);
		}
	}

	@Override
	@POST
	@Path("/{id}/open")
	public void openInstallation(@PathParam("id") Long id) throws InstallationException {
		// Retrieve the installation to open
		Installation installationToOpen = installationManagerAdmin.getInstallationById(id);

		// Check if the installation exists
		if (installationToOpen == null) {
			throw new InstallationNotFoundException(String.format(INSTALLATION_WITH_ID_NOT_FOUND, id));
		}
		// Opening is handed to the DAO only after the existence check above, so an unknown id gets
		// not-found instead of reaching open.
		this.installationDAO.open(installationToOpen);
	}
	

	@Override
	@POST
	@Path("/{id}/exporthttp")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportHttp(@PathParam("id") Long id) throws InstallationException {

		Installation installationToExport = this.installationManagerAdmin.getInstallationById(id);

		if (installationToExport == null) {
			throw new InstallationNotFoundException(String.format(INSTALLATION_WITH_ID_NOT_FOUND, id));
		}

		// Export the installation to an archive file
		String zipFilePath = this.installationSwitcher.exportHttp(installationToExport);
		// A null export path leads to a 204 No Content response instead of a file.
		java.nio.file.Path filePath = zipFilePath != null ? Paths.get(zipFilePath) : null;
		Response.ResponseBuilder responseBuilder;
		
		if (filePath != null) {		
			// Wrapping the File in an anonymous GenericEntity subclass keeps its generic type for
			// the JAX-RS writer; the annotation silences the serialVersionUID warning for that
			// class.
			@SuppressWarnings("serial")
			GenericEntity<File> entity = new GenericEntity<File>(filePath.toFile()) {};

            responseBuilder = Response.ok(entity);

            // The export date is stamped only when a file was produced, yet the update below runs
            // in both branches.
            installationToExport.setLastExportDate(new DateTime());
            
            // The download name comes from InstallationFileNameUtils with the ".txa" extension and
            // is sent as an attachment in the Content-Disposition header.
            String fileName = InstallationFileNameUtils.getInstallationFileName(installationToExport, ".txa"); 
            responseBuilder.header("Content-Disposition","attachment; filename=\"" + fileName + "\"");
            
        } else {
            responseBuilder = Response.noContent();
        }
		
        // Update the installation (update the lastExportDate)
        this.installationManagerAdmin.updateInstallation(installationToExport, false);
        // The response is built only after updateInstallation returns, so an exception while
        // saving means no file is sent.
        return responseBuilder.build();
	}	
	
	
	
	@Override
	@POST
	@Path("/{id}/exportusb")
	public void exportUSB(@PathParam("id") Long id) throws InstallationException {

		// Here the date is set before exporting and no export result is checked; if exportUsb
		// throws, the new date is never saved.
		Installation installationToExport = this.installationManagerAdmin.getInstallationById(id);

		if (installationToExport == null) {
			throw new InstallationNotFoundException(String.format(INSTALLATION_WITH_ID_NOT_FOUND, id));
		}
		
		// Update the lastExportDate
		installationToExport.setLastExportDate(new DateTime());
		// Export the installation
		this.installationSwitcher.exportUsb(installationToExport);
        // Update the installation
        this.installationManagerAdmin.updateInstallation(installationToExport, false);
	}

	@Override
	@GET
	@Path("/iscurrentonbus")
	@Produces(MediaType.APPLICATION_JSON)
	public StatusInstallationOnBusDTO isCurrentInstallationOnBus() {		
		StatusInstallationOnBusDTO result = new StatusInstallationOnBusDTO();
		// The bus status from the manager is copied into the DTO as its integer value.
		result.setCurrentInstallationOnBus(this.installationManagerAdmin.getCurrentInstallationOnBus().getIntValue());
		return result;
	}

	/**
	 * @param installationManagerAdmin
	 *            the installationManagerAdmin to set
	 */
	protected void bindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}
	
	protected void unbindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
		// Each unbind clears its field only when the departing service is the one currently held,
		// so a late unbind cannot wipe a newer bound instance.
		if (this.installationManagerAdmin == installationManagerAdmin) {
			this.installationManagerAdmin = null;
		}
	}
	
	/**
	 * @param installationSwitcher
	 *            the installationSwitcher to set
	 */
	protected void bindInstallationSwitcher(final InstallationFileManager installationSwitcher) {
		this.installationSwitcher = installationSwitcher;
	}
	
	protected void unbindInstallationSwitcher(final InstallationFileManager installationSwitcher) {
		if (this.installationSwitcher == installationSwitcher) {
			this.installationSwitcher = null;
		}
	}


	protected void bindInstallationDAO(final InstallationDAO installationDAO) {
		this.installationDAO = installationDAO;
	}
	
	protected void unbindInstallationDAO(final InstallationDAO installationDAO) {
		if (this.installationDAO == installationDAO) {
			this.installationDAO = null;
		}
	}

	protected void bindInstallerManager(final InstallerManager installerManager) {
		this.installerManager = installerManager;
	}
	
	protected void unbindInstallerManager(final InstallerManager installerManager) {
		if (this.installerManager == installerManager) {
			this.installerManager = null;
		}
	}
	
	protected void bindCouplerService(final KnxCouplerService couplerService) {
		this.couplerService = couplerService;
	}
	
	protected void unbindCouplerService(final KnxCouplerService couplerService) {
		if (this.couplerService == couplerService) {
			this.couplerService = null;
		}
	}




}

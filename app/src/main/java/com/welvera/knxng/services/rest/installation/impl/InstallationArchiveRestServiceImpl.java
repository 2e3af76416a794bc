/*
 * Serves the installation archive endpoints under /v1/system/installationarchives. An upload
 * streams a multipart file to FileUploader after cutting the client's file name down to its last
 * path element. The listing asks InstallationFileManager for the stored archives and turns each
 * one into a DTO, with its modification date made into text by DateTimeMapper. An import takes
 * such a DTO back, converts the date, rebuilds the InstallationArchive and hands it to
 * InstallationManagerAdmin to create an installation. The three service references are injected
 * through the bind/unbind methods at the end.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.rest.installation.dto.InstallationArchiveDTO;
import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/system/installationarchives")
@Component
@Service
@Property(name = "Publish", value = "true")
public class InstallationArchiveRestServiceImpl implements FileUploadService {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Used only by the import endpoint; set and cleared through bindInstallationManagerAdmin and
	 * unbindInstallationManagerAdmin.
	 */
	@Reference
    private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private FileUploader fileUploader;
	
	/**
	 * The InstallationFileManager queried by getInstallationArchives for the archives stored on
	 * the system.
	 */
	@Reference
	private InstallationFileManager installSwitcherService;

	@Override
	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadInstallationFile(@FormDataParam("file") InputStream fileInputStream,
			@FormDataParam("filename") String filename) throws InstallationException {
		// The stream goes to FileUploader unchanged and only the name is normalized first; a
		// rejected name throws before anything is uploaded.
		this.fileUploader.upload(fileInputStream, toBaseFileName(filename));
	}

	/**
	 * Keep only the last path element of the file name sent by the client.
	 * @param filename file name as sent by the client
	 * @return the file name without any directory part
	 * @throws InstallationException if no usable file name remains
	 */
	private static String toBaseFileName(String filename) throws InstallationException {
		if (filename == null) {
			return null;
		}
		// Cuts at whichever separator, '/' or '\', comes last, so both path styles are handled:
		// "dir/sub\a.txa" gives "a.txa", and a name with no separator gives max(-1,-1)+1 = 0,
		// which keeps the whole string.
		String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
		// Rejects names that would point at a directory: "." and "..", and a non-empty input
		// ending in a separator, such as "dir/", which leaves an empty name. An empty input stays
		// empty and is returned as it is, just as a null input is returned as null.
		if (".".equals(name) || "..".equals(name) || (name.isEmpty() && !filename.isEmpty())) {
			throw new InstallationValidationException("Invalid file name for an upload operation.");
		}
		return name;
	}

	
	
	/**
	 * get all installation archives saved on the system
	 * @return list of all available installation archives
	 * @throws InstallationException
	 */
	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<InstallationArchiveDTO> getInstallationArchives() throws InstallationException {
		
		List<InstallationArchive> installationArchives = this.installSwitcherService.getAvailableInstallationArchives();
		
		List<InstallationArchiveDTO> installationArchivesDTO = new ArrayList<>();
		
		for (InstallationArchive installationArchive : installationArchives) {
			
			// Each archive becomes one DTO, in the order the file manager returned them; an empty
			// result gives an empty list.
			installationArchivesDTO.add(
					new InstallationArchiveDTO(
							installationArchive.getFileName(),
							installationArchive.getFilePath(),
							DateTimeMapper.asString(installationArchive.getLastModification()),
							installationArchive.getExtension()));
		}
		
		return installationArchivesDTO;
	}

	/**
	 * import installation archive (add the uploaded installationArchive as an installation)
	 * @param installationArchiveDTO
	 * @throws InstallationException
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/import")
	public void importInstallationArchive(InstallationArchiveDTO installationArchiveDTO)
			throws InstallationException {
		// The installation must not be null
		if (installationArchiveDTO == null) {
			// A missing body is logged and rejected with a validation exception before any service
			// is called.
			logger.error("InstallationArchiveRestServiceImpl: try to import a null installation.");
			throw new InstallationValidationException("The installation can not be null for an import operation.");
		}

		// The date string from the DTO is converted with DateTimeMapper.asDateTime, the same
		// mapper that formats it in getInstallationArchives, and the rebuilt archive is handed to
		// the manager.
		this.installationManagerAdmin.addInstallationFromArchiveFile(new InstallationArchive(
				installationArchiveDTO.getFileName(),
				installationArchiveDTO.getFilePath(),
				DateTimeMapper.asDateTime(installationArchiveDTO.getLastModification()),
				installationArchiveDTO.getExtension()));
	}


	/**
	 * @param installationManagerAdmin
	 *            the installationManagerAdmin to set
	 */
	protected void bindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}
	
	protected void unbindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
		// Each unbind clears its field only when the departing service is the one held, so a late
		// unbind does not wipe a replacement bound just before it.
		if (this.installationManagerAdmin == installationManagerAdmin) {
			this.installationManagerAdmin = null;
		}
	}
	
	protected void bindFileUploader(final FileUploader fileUploader) {
		this.fileUploader = fileUploader;
	}
	
	protected void unbindFileUploader(final FileUploader fileUploader) {
		if (this.fileUploader == fileUploader) {
			this.fileUploader = null;
		}
	}

	protected void bindInstallSwitcherService(final InstallationFileManager installSwitcherService) {
		this.installSwitcherService = installSwitcherService;
	}
	
	protected void unbindInstallSwitcherService(final InstallationFileManager installSwitcherService) {
		if (this.installSwitcherService == installSwitcherService) {
			this.installSwitcherService = null;
		}
	}
}

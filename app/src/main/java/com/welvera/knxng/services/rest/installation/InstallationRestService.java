/*
 * Declares the installation operations offered over REST, exchanging InstallationDTO values
 * identified by Long ids; every method except getInstallations and isCurrentInstallationOnBus may
 * throw InstallationException.
 */
package com.welvera.knxng.services.rest.installation;

import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.StatusInstallationOnBusDTO;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * REST operations on the installations: list, read, add, copy, update, delete, open, export, and
 * whether the current installation is on the bus.
 */
public interface InstallationRestService {

	InstallationDTO getInstallation(Long id) throws InstallationException;

	List<InstallationDTO> getInstallations(List<Long> ids);

	InstallationDTO getCurrentInstallation() throws InstallationException;

	InstallationDTO addInstallation(InstallationDTO installationDTO) throws InstallationException;

	InstallationDTO copyInstallation(Long id) throws InstallationException;

	InstallationDTO updateInstallation(Long id, InstallationDTO installationDTO) throws InstallationException;

	void deleteInstallation(Long id) throws InstallationException;

	void openInstallation(Long id) throws InstallationException;

	/**
	 * Unlike exportUSB, which returns nothing, this gives back a JAX-RS Response, so the export is
	 * delivered in the HTTP reply itself.
	 */
	Response exportHttp(Long id) throws InstallationException;

	void exportUSB(Long id) throws InstallationException;

	/**
	 * Declares no checked exception, so a failure to determine the bus status cannot surface as
	 * InstallationException.
	 */
	StatusInstallationOnBusDTO isCurrentInstallationOnBus();
}

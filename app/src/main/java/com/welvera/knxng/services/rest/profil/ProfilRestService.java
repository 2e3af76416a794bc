/*
 * Declares the REST operations on the installer profile: read, add, update and delete. Installer
 * data is passed as InstallerDTO, and failures are reported as InstallerException, which the
 * exception mapper turns into an HTTP status.
 */
package com.welvera.knxng.services.rest.profil;

import com.welvera.knxng.rest.profil.dto.InstallerDTO;
import com.welvera.knxng.services.installation.exception.InstallerException;

public interface ProfilRestService {

  public InstallerDTO getInstaller() throws InstallerException;

  public InstallerDTO addInstaller(InstallerDTO installerDTO) throws InstallerException;

  public InstallerDTO updateInstaller(InstallerDTO installerDTO) throws InstallerException;

  public void deleteInstaller() throws InstallerException;

  public InstallerDTO updateInstaller(Long installerId, InstallerDTO installerDTO) throws InstallerException;

}

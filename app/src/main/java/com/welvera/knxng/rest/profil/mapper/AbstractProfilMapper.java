/*
 * Declares two-way conversions between the installer and address entities and their REST transfer
 * objects, so the REST layer handles DTOs while the installation services handle entities; the
 * concrete subclass supplies the bodies.
 */
package com.welvera.knxng.rest.profil.mapper;

import com.welvera.knxng.rest.profil.dto.AddressDTO;
import com.welvera.knxng.rest.profil.dto.InstallerDTO;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;

public abstract class AbstractProfilMapper {

  public abstract InstallerDTO installerToInstallerDTO(Installer installer);

  public abstract Installer installerDTOToInstaller(InstallerDTO installerDTO);

  public abstract AddressDTO addressToAddressDTO(Address address);

  public abstract Address addressDTOToAddress(AddressDTO addressDTO);

}

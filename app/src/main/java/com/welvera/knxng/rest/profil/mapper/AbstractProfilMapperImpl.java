/*
 * Implements the entity and DTO conversions by copying each field through its getter and setter.
 * The installer conversions call the address conversions for the nested address, so an installer
 * with a null address maps to one with a null address on the other side. Every method returns null
 * for null input. The id is the one field that changes type: it is a Long on the entity and a
 * String on the DTO.
 */
package com.welvera.knxng.rest.profil.mapper;

import com.welvera.knxng.rest.profil.dto.AddressDTO;
import com.welvera.knxng.rest.profil.dto.InstallerDTO;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;

public class AbstractProfilMapperImpl extends AbstractProfilMapper {

  @Override
  public InstallerDTO installerToInstallerDTO(Installer installer) {
    if ( installer == null ) {
      return null;
    }

    InstallerDTO installerDTO = new InstallerDTO();

    installerDTO.setName( installer.getName() );
    // The nested address goes through addressToAddressDTO, which returns null when the installer
    // has no address.
    installerDTO.setAddress( addressToAddressDTO( installer.getAddress() ) );
    installerDTO.setPhoneNumber( installer.getPhoneNumber() );
    installerDTO.setEmail( installer.getEmail() );
    installerDTO.setCompany( installer.getCompany() );
    installerDTO.setMobilePhoneNumber( installer.getMobilePhoneNumber() );
    // The id is copied only when it is set, so for an installer without an id the DTO's id setter
    // is never called; 42L becomes "42".
    if ( installer.getId() != null ) {
      installerDTO.setId( String.valueOf( installer.getId() ) );
    }

    return installerDTO;
  }

  @Override
  public Installer installerDTOToInstaller(InstallerDTO installerDTO) {
    if ( installerDTO == null ) {
      return null;
    }

    Installer installer = new Installer();

    installer.setName( installerDTO.getName() );
    installer.setAddress( addressDTOToAddress( installerDTO.getAddress() ) );
    installer.setPhoneNumber( installerDTO.getPhoneNumber() );
    installer.setEmail( installerDTO.getEmail() );
    installer.setCompany( installerDTO.getCompany() );
    // Long.parseLong turns "42" into 42L and throws NumberFormatException for non-numeric text; a
    // null id leaves the entity's id setter uncalled.
    if ( installerDTO.getId() != null ) {
      installer.setId( Long.parseLong( installerDTO.getId() ) );
    }
    installer.setMobilePhoneNumber( installerDTO.getMobilePhoneNumber() );

    return installer;
  }

  /**
   * Copies the five address fields one to one, with no conversion or checks, and the reverse
   * method mirrors it exactly.
   */
  @Override
  public AddressDTO addressToAddressDTO(Address address) {
    if ( address == null ) {
      return null;
    }

    AddressDTO addressDTO = new AddressDTO();

    addressDTO.setFirst( address.getFirst() );
    addressDTO.setSecond( address.getSecond() );
    addressDTO.setPostalCode( address.getPostalCode() );
    addressDTO.setCity( address.getCity() );
    addressDTO.setCountry( address.getCountry() );

    return addressDTO;
  }

  @Override
  public Address addressDTOToAddress(AddressDTO addressDTO) {
    if ( addressDTO == null ) {
      return null;
    }

    Address address = new Address();

    address.setFirst( addressDTO.getFirst() );
    address.setSecond( addressDTO.getSecond() );
    address.setPostalCode( addressDTO.getPostalCode() );
    address.setCity( addressDTO.getCity() );
    address.setCountry( addressDTO.getCountry() );

    return address;
  }
}

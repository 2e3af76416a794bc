/*
 * Implements each abstract conversion by copying fields one by one into newly created objects.
 * Every single-object method returns null for null input. Every list method returns null for a
 * null list and otherwise returns a new ArrayList with one converted element per input element, in
 * the same order. Composite objects delegate downward: the installation to its customer, journal
 * and files, and the customer to its address. Date fields pass through one DateTimeMapper, from
 * DateTime to string and back. The top-level DTO-to-Installation conversion is inherited
 * unchanged, but its nested calls land in this class's methods.
 */
package com.welvera.knxng.rest.installation.mapper;

import com.welvera.knxng.rest.installation.dto.AddressDTO;
import com.welvera.knxng.rest.installation.dto.CustomerDTO;
import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.InstallationFileDTO;
import com.welvera.knxng.rest.installation.dto.JournalEntryDTO;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationFile;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;

public class AbstractInstallationMapperImpl extends AbstractInstallationMapper {
    /**
     * One instance per mapper, shared by every date conversion in both directions within this
     * class.
     */
    private final DateTimeMapper dateTimeMapper = new DateTimeMapper();

    @Override
    public InstallationDTO installationToInstallationDTO(Installation installation) {
        if ( installation == null ) {
            return null;
        }

        InstallationDTO installationDTO = new InstallationDTO();

        installationDTO.setCurrent( installation.getCurrent() );
        // The id is stringified only when present, so an entity without an id yields a DTO whose
        // id is null; an id of 42, for example, becomes "42".
        if ( installation.getId() != null ) {
            installationDTO.setId( String.valueOf( installation.getId() ) );
        }
        installationDTO.setName( installation.getName() );
        installationDTO.setDescription( installation.getDescription() );
        installationDTO.setCreationDate( dateTimeMapper.asString( installation.getCreationDate() ) );
        installationDTO.setModificationDate( dateTimeMapper.asString( installation.getModificationDate() ) );
        installationDTO.setEndDate( dateTimeMapper.asString( installation.getEndDate() ) );
        installationDTO.setImportDate( dateTimeMapper.asString( installation.getImportDate() ) );
        installationDTO.setProjectNumber( installation.getProjectNumber() );
        installationDTO.setPasswordEnabled( installation.getPasswordEnabled() );
        // A null customer yields a null DTO customer, because customerToCustomerDTO returns null
        // for null input.
        installationDTO.setCustomer( customerToCustomerDTO( installation.getCustomer() ) );
        // When the entity's journal is null, the setter is skipped, so the DTO keeps its initial
        // empty list instead of null; the same holds for files below.
        if ( installation.getJournal() != null ) {
            installationDTO.setJournal( journalEntrysToJournalEntryDTOs( installation.getJournal() ) );
        }
        if ( installation.getFiles() != null ) {
            installationDTO.setFiles( installationFilesToInstallationFileDTOs( installation.getFiles() ) );
        }

        // The export dates go to asString with no null check, unlike the reverse direction in the
        // parent, which skips null export dates.
        installationDTO.setLastExportDate( dateTimeMapper.asString( installation.getLastExportDate() ) );
        installationDTO.setLastExportDateDomovea( dateTimeMapper.asString( installation.getLastExportDateDomovea() ) );

        return installationDTO;
    }

    @Override
    public List<InstallationDTO> installationsToInstallationDTOs(List<Installation> json) {
        if ( json == null ) {
            return null;
        }

        List<InstallationDTO> list = new ArrayList<InstallationDTO>();
        for ( Installation installation : json ) {
            list.add( installationToInstallationDTO( installation ) );
        }

        return list;
    }

    @Override
    public CustomerDTO customerToCustomerDTO(Customer customer) {
        if ( customer == null ) {
            return null;
        }

        CustomerDTO customerDTO = new CustomerDTO();

        customerDTO.setName( customer.getName() );
        customerDTO.setAddress( addressToAddressDTO( customer.getAddress() ) );
        customerDTO.setEmail( customer.getEmail() );
        customerDTO.setPhoneNumber( customer.getPhoneNumber() );

        return customerDTO;
    }

    @Override
    public Customer customerDTOToCustomer(CustomerDTO customerDTO) {
        if ( customerDTO == null ) {
            return null;
        }

        Customer customer = new Customer();

        customer.setName( customerDTO.getName() );
        customer.setAddress( addressDTOToAddress( customerDTO.getAddress() ) );
        customer.setEmail( customerDTO.getEmail() );
        customer.setPhoneNumber( customerDTO.getPhoneNumber() );

        return customer;
    }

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

        return address;
    }

    @Override
    public JournalEntryDTO journalEntryToJournalEntryDTO(JournalEntry journalEntry) {
        if ( journalEntry == null ) {
            return null;
        }

        JournalEntryDTO journalEntryDTO = new JournalEntryDTO();

        journalEntryDTO.setDate( dateTimeMapper.asString( journalEntry.getDate() ) );
        journalEntryDTO.setComments( journalEntry.getComments() );

        return journalEntryDTO;
    }

    @Override
    public JournalEntry journalEntryDTOToJournalEntry(JournalEntryDTO journalEntryDTO) {
        if ( journalEntryDTO == null ) {
            return null;
        }

        JournalEntry journalEntry = new JournalEntry();

        journalEntry.setComments( journalEntryDTO.getComments() );
        journalEntry.setDate( dateTimeMapper.asDateTime( journalEntryDTO.getDate() ) );

        return journalEntry;
    }

    @Override
    public List<JournalEntryDTO> journalEntrysToJournalEntryDTOs(List<JournalEntry> journalEntrys) {
        if ( journalEntrys == null ) {
            return null;
        }

        List<JournalEntryDTO> list = new ArrayList<JournalEntryDTO>();
        for ( JournalEntry journalEntry : journalEntrys ) {
            list.add( journalEntryToJournalEntryDTO( journalEntry ) );
        }

        return list;
    }

    @Override
    public List<JournalEntry> journalEntryDTOsToJournalEntrys(List<JournalEntryDTO> journalEntryDTOs) {
        if ( journalEntryDTOs == null ) {
            return null;
        }

        List<JournalEntry> list = new ArrayList<JournalEntry>();
        for ( JournalEntryDTO journalEntryDTO : journalEntryDTOs ) {
            list.add( journalEntryDTOToJournalEntry( journalEntryDTO ) );
        }

        return list;
    }

    @Override
    public InstallationFileDTO installationFileToInstallationFileDTO(InstallationFile installationFile) {
        if ( installationFile == null ) {
            return null;
        }

        InstallationFileDTO installationFileDTO = new InstallationFileDTO();

        installationFileDTO.setName( installationFile.getName() );
        installationFileDTO.setDescription( installationFile.getDescription() );
        installationFileDTO.setSize( installationFile.getSize() );
        installationFileDTO.setImportDate( dateTimeMapper.asString( installationFile.getImportDate() ) );

        return installationFileDTO;
    }

    @Override
    public InstallationFile installationFileDTOToInstallationFile(InstallationFileDTO installationFileDTO) {
        if ( installationFileDTO == null ) {
            return null;
        }

        InstallationFile installationFile = new InstallationFile();

        installationFile.setName( installationFileDTO.getName() );
        installationFile.setDescription( installationFileDTO.getDescription() );
        installationFile.setSize( installationFileDTO.getSize() );
        installationFile.setImportDate( dateTimeMapper.asDateTime( installationFileDTO.getImportDate() ) );

        return installationFile;
    }

    @Override
    public List<InstallationFile> installationFileDTOsToInstallationFiles(List<InstallationFileDTO> installationFileDTOs) {
        if ( installationFileDTOs == null ) {
            return null;
        }

        List<InstallationFile> list = new ArrayList<InstallationFile>();
        for ( InstallationFileDTO installationFileDTO : installationFileDTOs ) {
            list.add( installationFileDTOToInstallationFile( installationFileDTO ) );
        }

        return list;
    }

    @Override
    public List<InstallationFileDTO> installationFilesToInstallationFileDTOs(List<InstallationFile> installationFiles) {
        if ( installationFiles == null ) {
            return null;
        }

        List<InstallationFileDTO> list = new ArrayList<InstallationFileDTO>();
        for ( InstallationFile installationFile : installationFiles ) {
            list.add( installationFileToInstallationFileDTO( installationFile ) );
        }

        return list;
    }
}

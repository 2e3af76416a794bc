/*
 * Declares the conversions between installation entities and their DTOs, covering the nested
 * customer, address, journal-entry and file types. It implements only the top-level
 * DTO-to-Installation direction itself and leaves every other method to a subclass. That one
 * method calls the subclass's customer, file-list and journal-list converters, so its result
 * depends on them. String dates become Joda DateTime values on the way in.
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

import java.util.List;

import org.joda.time.DateTime;

public abstract class AbstractInstallationMapper {

	/**
	 * Entity-to-DTO direction for a whole installation, supplied by the subclass.
	 */
	public abstract InstallationDTO installationToInstallationDTO(
			Installation installation);

	/**
	 * Builds a new Installation from the DTO field by field and returns null when the DTO is null.
	 */
	public Installation installationDTOToInstallation(
			InstallationDTO installationDTO) {
		if (installationDTO == null) {
			return null;
		}

		Installation installation = new Installation();

		installation.setCurrent(installationDTO.getCurrent());
		installation.setName(installationDTO.getName());
		installation.setProjectNumber(installationDTO.getProjectNumber());
		// Delegates to the subclass, so the handling of a null customer depends on that
		// implementation.
		installation.setCustomer(customerDTOToCustomer(installationDTO
				.getCustomer()));

		// getFiles and getJournal return copies, so the entity receives freshly converted lists
		// that share no list object with the DTO.
		if (installationDTO.getFiles() != null)
			installation.setFiles(installationFileDTOsToInstallationFiles(installationDTO
					.getFiles()));
		if (installationDTO.getJournal() != null)
			installation.setJournal(journalEntryDTOsToJournalEntrys(installationDTO
					.getJournal()));

		installation.setDescription(installationDTO.getDescription());
		// The four main dates go through the static DateTimeMapper.asDateTime, while the two
		// export dates below use Joda's DateTime.parse directly, each behind its own null check.
		installation.setCreationDate(DateTimeMapper.asDateTime(installationDTO
				.getCreationDate()));
		installation.setModificationDate(DateTimeMapper
				.asDateTime(installationDTO.getModificationDate()));
		installation.setEndDate(DateTimeMapper.asDateTime(installationDTO
				.getEndDate()));
		installation.setImportDate(DateTimeMapper.asDateTime(installationDTO
				.getImportDate()));
		installation.setPasswordEnabled(installationDTO.getPasswordEnabled());

		// DateTime.parse reads an ISO-8601 date-time string and throws IllegalArgumentException on
		// any other format; when the DTO value is null, the entity's export date is simply not
		// set.
		if (installationDTO.getLastExportDate() != null) {
			installation.setLastExportDate(DateTime.parse(installationDTO.getLastExportDate()));
		}

		if (installationDTO.getLastExportDateDomovea() != null) {
			installation.setLastExportDateDomovea(DateTime.parse(installationDTO.getLastExportDateDomovea()));
		}

		return installation;
	}

	public abstract List<InstallationDTO> installationsToInstallationDTOs(
			List<Installation> json);

	public abstract CustomerDTO customerToCustomerDTO(Customer customer);

	/**
	 * Used by installationDTOToInstallation for the nested customer.
	 */
	public abstract Customer customerDTOToCustomer(CustomerDTO customerDTO);

	public abstract AddressDTO addressToAddressDTO(Address address);

	public abstract Address addressDTOToAddress(AddressDTO addressDTO);

	public abstract JournalEntryDTO journalEntryToJournalEntryDTO(
			JournalEntry journalEntry);

	public abstract JournalEntry journalEntryDTOToJournalEntry(
			JournalEntryDTO journalEntryDTO);

	public abstract List<JournalEntryDTO> journalEntrysToJournalEntryDTOs(
			List<JournalEntry> journalEntrys);

	/**
	 * Used by installationDTOToInstallation to convert the journal list.
	 */
	public abstract List<JournalEntry> journalEntryDTOsToJournalEntrys(
			List<JournalEntryDTO> journalEntryDTOs);

	public abstract InstallationFileDTO installationFileToInstallationFileDTO(
			InstallationFile installationFile);

	public abstract InstallationFile installationFileDTOToInstallationFile(
			InstallationFileDTO installationFileDTO);

	/**
	 * Used by installationDTOToInstallation to convert the file list.
	 */
	public abstract List<InstallationFile> installationFileDTOsToInstallationFiles(
			List<InstallationFileDTO> installationFileDTOs);

	public abstract List<InstallationFileDTO> installationFilesToInstallationFileDTOs(
			List<InstallationFile> installationFiles);
}

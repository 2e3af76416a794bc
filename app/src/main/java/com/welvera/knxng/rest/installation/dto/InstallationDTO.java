/*
 * Carries one installation as JSON-ready values: Gson names fields through @SerializedName, all
 * dates are strings, and the customer, journal entries and files are nested DTOs. The two lists
 * are copied on every get and set, so a caller never holds the DTO's own list, and changing a
 * returned list leaves the DTO unchanged. equals and hashCode use the same fifteen fields, which
 * are all of the DTO's instance fields, so DTOs with equal content compare equal and hash alike.
 * getMappableEntityClass links the DTO to the Installation entity for code that works through
 * HasLinkedMappableEntity.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.knxng.common.HasLinkedMappableEntity;
import com.welvera.knxng.services.installation.entity.Installation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class InstallationDTO implements Serializable,
		HasLinkedMappableEntity {

	private static final long serialVersionUID = 7841751497078974401L;

	/**
	 * A primitive boolean defaults to false when "iscurrent" is absent, and setCurrent unboxes its
	 * Boolean argument, so passing null throws NullPointerException.
	 */
	@SerializedName("iscurrent")
	private boolean current;
	private String id;
	private String name;
	private String description;
	@SerializedName("creationdate")
	private String creationDate;
	@SerializedName("modificationdate")
	private String modificationDate;
	@SerializedName("lastdateexport")
	private String lastExportDate;
	@SerializedName("lastdateexportdomovea")
	private String lastExportDateDomovea;
	@SerializedName("enddate")
	private String endDate;
	@SerializedName("importdate")
	private String importDate;
	@SerializedName("projectnumber")
	private String projectNumber;
	/**
	 * Unlike current, this is a Boolean, so null can mean the flag was never set or was left out
	 * of the JSON.
	 */
	@SerializedName("passwordenabled")
	private Boolean passwordEnabled;
	@SerializedName("client")
	private CustomerDTO customer;
	/**
	 * Both lists start empty, so a DTO that never had its setters called still returns empty lists
	 * rather than null.
	 */
	private List<JournalEntryDTO> journal = new ArrayList<>();
	private List<InstallationFileDTO> files = new ArrayList<>();

	public boolean getCurrent() {
		return current;
	}

	public void setCurrent(Boolean current) {
		this.current = current;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getImportDate() {
		return importDate;
	}

	public void setImportDate(String importDate) {
		this.importDate = importDate;
	}

	public String getProjectNumber() {
		return projectNumber;
	}

	public void setProjectNumber(String projectNumber) {
		this.projectNumber = projectNumber;
	}

	public Boolean getPasswordEnabled() {
		return passwordEnabled;
	}

	public void setPasswordEnabled(Boolean passwordEnabled) {
		this.passwordEnabled = passwordEnabled;
	}

	public CustomerDTO getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerDTO customer) {
		this.customer = customer;
	}

	/**
	 * Each call returns a fresh copy, so adding to or removing from the result does not change the
	 * DTO; call setJournal to change the stored entries.
	 */
	public List<JournalEntryDTO> getJournal() {
		return new ArrayList<>(journal);
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the DTO; a null argument
	 * throws NullPointerException from the ArrayList constructor.
	 */
	public void setJournal(List<JournalEntryDTO> journal) {
		this.journal = new ArrayList<>(journal);
	}

	/**
	 * Each call returns a fresh copy, so a caller must use setFiles to change the stored files.
	 */
	public List<InstallationFileDTO> getFiles() {
		return new ArrayList<>(files);
	}

	/**
	 * Stores a copy of the given list; a null argument throws NullPointerException.
	 */
	public void setFiles(List<InstallationFileDTO> files) {
		this.files = new ArrayList<>(files);
	}

	public String getLastExportDate() {
		return lastExportDate;
	}

	public void setLastExportDate(String lastExportDate) {
		this.lastExportDate = lastExportDate;
	}

	public String getLastExportDateDomovea() {
		return lastExportDateDomovea;
	}

	public void setLastExportDateDomovea(String lastExportDateDomovea) {
		this.lastExportDateDomovea = lastExportDateDomovea;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal DTOs always get equal hash
		// codes; the lists and the customer add their own hashCode values, which depend on their
		// elements.
		return Objects.hash(creationDate, current, customer, description, endDate, files, id, importDate, journal,
				modificationDate, name, passwordEnabled,
				projectNumber, getLastExportDate(), getLastExportDateDomovea());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof InstallationDTO)) {
			return false;
		}
		InstallationDTO other = (InstallationDTO) obj;
		// The &= operator does not short-circuit, so every field is compared even after a
		// mismatch; the primitive current is boxed for Objects.equals, and lists are equal only
		// when they hold equal elements in the same order.
		boolean result = Objects.equals(this.creationDate, other.creationDate);
		result &= Objects.equals(this.current, other.current);
		result &= Objects.equals(this.customer, other.customer);
		result &= Objects.equals(this.description, other.description);
		result &= Objects.equals(this.endDate, other.endDate);
		result &= Objects.equals(this.files, other.files);
		result &= Objects.equals(this.id, other.id);
		result &= Objects.equals(this.importDate, other.importDate);
		result &= Objects.equals(this.journal, other.journal);
		result &= Objects.equals(this.modificationDate, other.modificationDate);
		result &= Objects.equals(this.name, other.name);
		result &= Objects.equals(this.passwordEnabled, other.passwordEnabled);
		result &= Objects.equals(this.projectNumber, other.projectNumber);
		result &= Objects.equals(this.getLastExportDate(), other.getLastExportDate());
		result &= Objects.equals(this.getLastExportDateDomovea(), other.getLastExportDateDomovea());
		return result;
	}

	/**
	 * Names Installation as the entity class this DTO maps to.
	 */
	@Override
	public Class<?> getMappableEntityClass() {

		return Installation.class;

	}
}

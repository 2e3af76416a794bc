/*
 * Describes one file of an installation for the JSON API, with its name, description, size and
 * import date, the date kept as text under the key importdate. Size is a boxed Long, so a value
 * missing from the JSON stays null instead of becoming 0.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A file attached to an installation in the REST API; the import date is ISO 8601 text.
 */
public final class InstallationFileDTO implements Serializable {

	private static final long serialVersionUID = -3526090711546838129L;

	private String name;
	private String description;
	private Long size;
	@SerializedName("importdate")
	private String importDate;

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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getImportDate() {
		return importDate;
	}

	public void setImportDate(String importDate) {
		this.importDate = importDate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description, size, importDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InstallationFileDTO)) {
			return false;
		}
		InstallationFileDTO other = (InstallationFileDTO) obj;
		// Dates are compared as text, so one instant written in two ISO forms counts as different;
		// Long sizes compare by value, and two null sizes match.
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(size, other.size) && Objects.equals(importDate, other.importDate);
	}
}

/*
 * Describes one file attached to an installation and maps it to the flat property map stored as an
 * element of the installation's Files list; the size is kept as a Long and the import date as ISO
 * text.
 */
package com.welvera.knxng.services.installation.entity;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A file that the installer attached to an installation: its name, description, size and when it
 * was imported.
 */
public class InstallationFile {

	private static final String NAME = "Name";
	private static final String DESCRIPTION = "Description";
	private static final String SIZE = "Size";
	private static final String IMPORT_DATE = "ImportDate";

	private String name;
	private String description;
	private Long size;
	private DateTime importDate;

	public InstallationFile() {
	}

	/**
	 * Copy constructor.
	 */
	InstallationFile(InstallationFile installationFile) {
		// All four fields hold immutable values, so copying them gives a copy that is independent
		// of the original.
		this.name = installationFile.name;
		this.description = installationFile.description;
		this.size = installationFile.size;
		this.importDate = installationFile.importDate;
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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public DateTime getImportDate() {
		return importDate;
	}

	public void setImportDate(DateTime importDate) {
		this.importDate = importDate;
	}

	Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(NAME, name);
		properties.put(DESCRIPTION, description);
		properties.put(SIZE, size);
		properties.put(IMPORT_DATE, EntityMaps.asString(importDate));
		return properties;
	}

	static InstallationFile fromMap(Map<String, Object> properties) {
		// Unlike Address.fromMap there is no null check, so the map must not be null; Installation
		// passes only map elements returned by getList.
		InstallationFile installationFile = new InstallationFile();
		installationFile.name = EntityMaps.getString(properties, NAME);
		installationFile.description = EntityMaps.getString(properties, DESCRIPTION);
		// The size may come back from a stored number or from numeric text; a blank or missing
		// size gives null.
		installationFile.size = EntityMaps.getLong(properties, SIZE);
		installationFile.importDate = EntityMaps.getDateTime(properties, IMPORT_DATE);
		return installationFile;
	}

}

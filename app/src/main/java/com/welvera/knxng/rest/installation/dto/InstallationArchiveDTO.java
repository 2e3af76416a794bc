/*
 * Holds four text fields that describe one archived file and offers only getters. The fields are
 * filled either by the four-argument constructor or, through the empty constructor, by Gson, which
 * matches the JSON keys "filename", "filepath", "lastmodificationdate" and "extension".
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InstallationArchiveDTO implements Serializable {

	private static final long serialVersionUID = 120130773418247452L;

	@SerializedName("filename")
	private String fileName;

	@SerializedName("filepath")
	private String filePath;

	/**
	 * The modification date stays a plain string, and no parsing or format check happens here.
	 */
	@SerializedName("lastmodificationdate")
	private String lastModification;

	@SerializedName("extension")
	private String extension;

	public InstallationArchiveDTO() {

	}

	public InstallationArchiveDTO(String fileName, String filePath, String lastModification, String extension) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.lastModification = lastModification;
		this.extension = extension;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getLastModification() {
		return lastModification;
	}

	public String getExtension() {
		return extension;
	}


}

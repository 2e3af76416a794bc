/*
 * Holds the current export state as JSON: mode and status as integer codes, the last export time
 * as text, and whether a new export is needed. It has no setters. Gson writes two fields under
 * lower-case names, and equals and hashCode both use all four fields.
 */
package com.welvera.knxng.rest.easyexport.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class DomoveaExport implements Serializable {

	private static final long serialVersionUID = 7786664699208398683L;
	private int mode;
	private int status;
	/**
	 * The REST implementation fills this from the report date's toString, so its format is
	 * whatever that date type prints.
	 */
	@SerializedName("lastexport")	
	private String lastExport;
	@SerializedName("exportrequired")
	private boolean exportRequired;
	
	public DomoveaExport(int mode, int status, String lastExport, boolean exportRequired) {
		super();
		this.mode = mode;
		this.status = status;
		this.lastExport = lastExport;
		this.exportRequired = exportRequired;
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

	public String getLastExport() {
		return lastExport;
	}

	public boolean isExportRequired() {
		return exportRequired;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(mode, status, lastExport, exportRequired);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DomoveaExport)) {
			return false;
		}
		DomoveaExport other = (DomoveaExport) obj;
		return Objects.equals(status, other.status) && Objects.equals(mode, other.mode)
				&& Objects.equals(lastExport, other.lastExport)
				&& Objects.equals(exportRequired, other.exportRequired);
	}
}

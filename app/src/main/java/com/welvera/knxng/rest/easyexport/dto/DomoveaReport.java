/*
 * Holds the last export's outcome as JSON: state, date, mode and error as codes or text, plus
 * counts of generated and ignored products and groups. Gson writes the multi-word fields under
 * lower-case names such as "nbproducts". Instances are built once from the export manager's
 * report, and there are no setters.
 */
package com.welvera.knxng.rest.easyexport.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class DomoveaReport implements Serializable {

	private static final long serialVersionUID = -5106667489762423304L;		
	private int state;
	@SerializedName("exportdate")
	private String exportDate;
	private int mode;
	@SerializedName("nbproducts")
	private int nbProducts;
	@SerializedName("nbgroups")
	private int nbGroups;
	@SerializedName("nbignoredproducts")
	private int nbIgnoredProducts;
	@SerializedName("nbignoredgroups")
	private int nbIgnoredGroups;
	/**
	 * The REST implementation fills this with the integer code of the report's error.
	 */
	private int error;
	
	public DomoveaReport(int state, String exportDate, int mode, int nbProducts, int nbGroups, int error) {
		super();
		this.state = state;
		this.exportDate = exportDate;
		this.mode = mode;
		this.nbProducts = nbProducts;
		this.nbGroups = nbGroups;
		// The constructor takes no ignored counts, so they always start at 0 and no method here
		// changes them.
		this.nbIgnoredProducts = 0;
		this.nbIgnoredGroups = 0;
		this.error = error;
	}
	
	public int getState() {
		return state;
	}
	public String getExportDate() {
		return exportDate;
	}
	public int getMode() {
		return mode;
	}
	public int getNbProducts() {
		return nbProducts;
	}
	public int getNbGroups() {
		return nbGroups;
	}
	public int getNbIgnoredProducts() {
		return nbIgnoredProducts;
	}

	public int getNbIgnoredGroups() {
		return nbIgnoredGroups;
	}

	public int getError() {
		return error;
	}
	
	@Override
	public final int hashCode() {
		// Uses the same eight fields as equals, in a different order, so reports that are equal
		// also hash alike.
		return Objects.hash(state, exportDate, mode, nbProducts, nbGroups, error, nbIgnoredGroups, nbIgnoredProducts);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DomoveaReport)) {
			return false;
		}
		DomoveaReport other = (DomoveaReport) obj;
		
		boolean result = Objects.equals(state, other.state);
		result = result && Objects.equals(exportDate, other.exportDate);
		result = result && Objects.equals(mode, other.mode);
		result = result && Objects.equals(nbProducts, other.nbProducts);
		result = result && Objects.equals(nbGroups, other.nbGroups);
		result = result && Objects.equals(error, other.error);
		result = result && Objects.equals(nbIgnoredProducts, other.nbIgnoredProducts);
		result = result && Objects.equals(nbIgnoredGroups, other.nbIgnoredGroups);
		return result;
	}	
}

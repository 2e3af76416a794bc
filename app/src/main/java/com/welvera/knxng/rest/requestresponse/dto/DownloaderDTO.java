/*
 * Holds one snapshot of the downloader's status for JSON transfer: its mode and state codes, the
 * last flush date as text, counts of flushed, pending and failed items, and whether it is started.
 * Gson reads and writes the fields directly, and the annotated fields use the lowercase keys given
 * in their annotations. mode and state have no annotation, so their JSON keys are the field names
 * themselves.
 */
package com.welvera.knxng.rest.requestresponse.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class DownloaderDTO implements Serializable {

	/** the downloadermode */
	private int mode;

	/** the downloaderstate. */
	private int state;

	/** the flushdate. */
	@SerializedName("lastflushdate")
	private String lastFlushDate;

	/** the nbitemsflushed. */
	@SerializedName("nbitemsflushed")
	private int nbItemsFlushed;

	/** the nbitemspending. */
	@SerializedName("nbitemspending")
	private int nbItemsPending;

	/** the nbitemserror. */
	@SerializedName("nbitemserror")
	private int nbItemsError;
	
	/** the isStarted */
	@SerializedName("isstarted")
	private boolean isStarted;

	public DownloaderDTO() {
	}

	/**
	 * Takes every field at once. The order is mode, state, last flush date, then the flushed,
	 * pending and error counts, and finally the started flag.
	 */
	public DownloaderDTO(final int _mode, final int _state, final String lastFlushDate,
			final int _nbItemsFlushed, final int _nbItemsPending, final int _nbItemsError, final boolean isStarted) {
		super();
		this.mode = _mode;
		this.state = _state;
		this.lastFlushDate = lastFlushDate;
		this.nbItemsFlushed = _nbItemsFlushed;
		this.nbItemsPending = _nbItemsPending;
		this.nbItemsError = _nbItemsError;
		this.isStarted = isStarted;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(final int _mode) {
		this.mode = _mode;
	}

	public int getState() {
		return state;
	}

	public void setState(final int _state) {
		this.state = _state;
	}

	public String getLastFlushDate() {
		return lastFlushDate;
	}

	public void setLastFlushDate(final String lastFlushDate) {
		this.lastFlushDate = lastFlushDate;
	}

	public int getNbItemsFlushed() {
		return nbItemsFlushed;
	}

	public void setNbItemsFlushed(final int nbItemsFlushed) {
		this.nbItemsFlushed = nbItemsFlushed;
	}

	public int getNbItemsPending() {
		return nbItemsPending;
	}

	public void setNbItemsPending(final int nbItemsPending) {
		this.nbItemsPending = nbItemsPending;
	}

	public int getNbItemsError() {
		return nbItemsError;
	}

	public void setNbItemsError(final int nbItemsError) {
		this.nbItemsError = nbItemsError;
	}
	
	/**
	 * isStarted is not hashed, which keeps hashCode consistent with equals because equals does not
	 * compare it either.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mode, state, lastFlushDate, nbItemsFlushed,
				nbItemsPending, nbItemsError);
	}

	/**
	 * Two DTOs that differ only in isStarted are equal; all six other fields must match.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The instanceof check would also reject null, so the check above it only returns early.
		// The class is final, so no subclass can reach this cast.
		if (!(obj instanceof DownloaderDTO)) {
			return false;
		}
		final DownloaderDTO other = (DownloaderDTO) obj;
		// The int fields are boxed here, so Objects.equals compares their values; for example, a
		// mode of 2 equals a mode of 2.
		boolean result =  Objects.equals(this.mode,other.mode);
		result = result && Objects.equals(this.state,other.state);
		// Objects.equals treats two null flush dates as equal.
		result = result && Objects.equals(this.lastFlushDate,other.lastFlushDate);
		result = result && Objects.equals(this.nbItemsFlushed,other.nbItemsFlushed);
		result = result && Objects.equals(this.nbItemsPending,other.nbItemsPending);
		result = result && Objects.equals(this.nbItemsError,other.nbItemsError);
		return result;
	}

	/**
	 * @return the isStarted
	 */
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * @param isStarted the isStarted to set
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}
	
	

}

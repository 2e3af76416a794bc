/*
 * Holds one journal memo, its date as text and its comments, for Gson. Two entries are equal when
 * both the date text and the comments are equal, nulls matching nulls, so identical memos on the
 * same date count as duplicates.
 */
package com.welvera.knxng.rest.installation.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A memo of an installation's journal in the REST API; the date is ISO 8601 text.
 */
public final class JournalEntryDTO implements Serializable {

	private static final long serialVersionUID = 6198340533011857447L;

	private String date;
	private String comments;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@Override
	public int hashCode() {
		return Objects.hash(date, comments);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JournalEntryDTO)) {
			return false;
		}
		JournalEntryDTO other = (JournalEntryDTO) obj;
		return Objects.equals(date, other.date) && Objects.equals(comments, other.comments);
	}
}

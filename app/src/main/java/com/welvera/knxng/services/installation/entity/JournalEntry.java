/*
 * Holds one journal memo's date and text and turns it into, and back from, a flat property map for
 * storage. toMap writes the date through EntityMaps.asString under "Date" and the text under
 * "Comments". fromMap reads the same two keys back through EntityMaps, so the key constants serve
 * both directions and must stay the same.
 */
package com.welvera.knxng.services.installation.entity;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A memo of the installation's journal: when it was written and what it says.
 */
public class JournalEntry {

	private static final String DATE = "Date";
	private static final String COMMENTS = "Comments";

	private DateTime date;
	private String comments;

	public JournalEntry() {
	}

	/**
	 * Copy constructor.
	 */
	JournalEntry(JournalEntry journalEntry) {
		// Joda DateTime and String are immutable, so sharing the references still gives an
		// independent copy.
		this.date = journalEntry.date;
		this.comments = journalEntry.comments;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(DATE, EntityMaps.asString(date));
		properties.put(COMMENTS, comments);
		return properties;
	}

	static JournalEntry fromMap(Map<String, Object> properties) {
		JournalEntry journalEntry = new JournalEntry();
		journalEntry.date = EntityMaps.getDateTime(properties, DATE);
		journalEntry.comments = EntityMaps.getString(properties, COMMENTS);
		return journalEntry;
	}

}

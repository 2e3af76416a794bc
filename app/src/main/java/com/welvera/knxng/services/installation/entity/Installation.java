/*
 * Models a stored installation and converts it to and from the property map kept under its node.
 * Scalar fields become plain values or ISO date text, the customer becomes a nested map, and the
 * journal and files become a child map per element keyed by list index, read back in index order
 * through EntityMaps. A new instance gets a random id at construction, which fromMap replaces with
 * the stored one. The copy constructor deep-copies the customer, journal entries and files, so the
 * copy can be edited apart from the origin. Identity, hashing and the node name all follow the id.
 */
package com.welvera.knxng.services.installation.entity;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * An installation of the installer: its description, customer, journal and files, and whether it
 * is the one currently opened. It is stored in the configurable "Installations" as the node named
 * by its id; its products, channels and links are kept in its archive file.
 * <p>
 * Two installations are equal when they have the same id.
 */
public class Installation implements MappableEntity {

	/** The configurable the installations are stored in. */
	public static final String CONFIGURABLE_TYPE = "Installations";

	/**
	 * Keys of the stored properties; renaming one, for example Name, would make values stored
	 * under the old key read back as null.
	 */
	private static final String ID = "Id";
	private static final String NAME = "Name";
	private static final String DESCRIPTION = "Description";
	private static final String CURRENT = "Current";
	private static final String CREATION_DATE = "CreationDate";
	private static final String MODIFICATION_DATE = "ModificationDate";
	private static final String END_DATE = "EndDate";
	private static final String IMPORT_DATE = "ImportDate";
	private static final String LAST_EXPORT_DATE = "LastExportDate";
	private static final String LAST_EXPORT_DATE_DOMOVEA = "LastExportDateDomovea";
	private static final String PROJECT_NUMBER = "ProjectNumber";
	private static final String PASSWORD_ENABLED = "PasswordEnabled";
	private static final String READY_MODE_CHECKED = "ReadyModeChecked";
	private static final String CUSTOMER = "Customer";
	private static final String JOURNAL = "Journal";
	private static final String FILES = "Files";

	private Long id;
	private String name;
	private String description;
	private boolean current;
	private DateTime creationDate;
	private DateTime modificationDate;
	private DateTime endDate;
	private DateTime importDate;
	private DateTime lastExportDate;
	private DateTime lastExportDateDomovea;
	private String projectNumber;
	private Boolean passwordEnabled;
	private Boolean readyModeChecked;
	private Customer customer;
	private List<JournalEntry> journal;
	private List<InstallationFile> files;

	/**
	 * A new installation, with a new id, not current.
	 */
	public Installation() {
		this.id = newId();
	}

	/**
	 * A copy of an installation under a new id: its description, customer, journal and files are
	 * copied; the copy is not current and has never been exported.
	 */
	public Installation(Installation origin) {
		// Runs the no-argument constructor first so the copy gets its own new id, which keeps it
		// distinct from the origin under equals and as a node name.
		this();
		this.name = origin.name;
		this.description = origin.description;
		this.endDate = origin.endDate;
		this.importDate = origin.importDate;
		this.projectNumber = origin.projectNumber;
		this.passwordEnabled = origin.passwordEnabled;
		this.readyModeChecked = origin.readyModeChecked;
		// The origin's creation and modification dates are kept as they are; Joda DateTime is
		// immutable, so sharing them is enough.
		this.creationDate = origin.creationDate;
		this.modificationDate = origin.modificationDate;
		this.customer = origin.customer == null ? null : new Customer(origin.customer);
		if (origin.journal != null) {
			this.journal = new ArrayList<JournalEntry>();
			for (JournalEntry journalEntry : origin.journal) {
				// Null entries stay null in place, so the copy has the same length and order as
				// the origin's list.
				this.journal.add(journalEntry == null ? null : new JournalEntry(journalEntry));
			}
		}
		if (origin.files != null) {
			this.files = new ArrayList<InstallationFile>();
			for (InstallationFile file : origin.files) {
				this.files.add(file == null ? null : new InstallationFile(file));
			}
		}
	}

	/**
	 * @return a new positive id, random so that it does not repeat the id of an installation made
	 *         elsewhere and imported here
	 */
	private static Long newId() {
		// Clearing the sign bit of the 64 random bits keeps the id at zero or above; for example
		// the bits 0xF000000000000001 become 0x7000000000000001.
		return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
	}

	/**
	 * Dates the journal memos written without a date: they get the present time.
	 */
	public void updateJournalDate() {
		if (journal != null) {
			// The time is taken once, so every undated entry in one call gets the same instant;
			// entries that already have a date keep it.
			DateTime now = DateTime.now();
			for (JournalEntry journalEntry : journal) {
				if (journalEntry != null && journalEntry.getDate() == null) {
					journalEntry.setDate(now);
				}
			}
		}
	}

	public Long getId() {
		return id;
	}

	/**
	 * equals and hashCode use the id, so changing it while the installation is in a hash set or is
	 * a map key makes it unfindable there.
	 */
	public void setId(Long id) {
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

	public boolean isCurrent() {
		return current;
	}

	public boolean getCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	public DateTime getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(DateTime modificationDate) {
		this.modificationDate = modificationDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	public DateTime getImportDate() {
		return importDate;
	}

	public void setImportDate(DateTime importDate) {
		this.importDate = importDate;
	}

	public DateTime getLastExportDate() {
		return lastExportDate;
	}

	public void setLastExportDate(DateTime lastExportDate) {
		this.lastExportDate = lastExportDate;
	}

	public DateTime getLastExportDateDomovea() {
		return lastExportDateDomovea;
	}

	public void setLastExportDateDomovea(DateTime lastExportDateDomovea) {
		this.lastExportDateDomovea = lastExportDateDomovea;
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

	/**
	 * @return whether the ready mode of the products was checked in this installation; null when
	 *         never checked
	 */
	public Boolean isReadyModeChecked() {
		return readyModeChecked;
	}

	public void setReadyModeChecked(Boolean readyModeChecked) {
		this.readyModeChecked = readyModeChecked;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public List<JournalEntry> getJournal() {
		return journal;
	}

	public void setJournal(List<JournalEntry> journal) {
		this.journal = journal;
	}

	public List<InstallationFile> getFiles() {
		return files;
	}

	public void setFiles(List<InstallationFile> files) {
		this.files = files;
	}

	@Override
	public String getConfigurable() {
		return CONFIGURABLE_TYPE;
	}

	@Override
	public String getNodeName() {
		// The node name is the decimal id; for example id 42 is stored as node "42".
		return String.valueOf(id);
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ID, id);
		properties.put(NAME, name);
		properties.put(DESCRIPTION, description);
		properties.put(CURRENT, current);
		// Dates are stored as ISO 8601 text, or null when unset, and read back by
		// EntityMaps.getDateTime.
		properties.put(CREATION_DATE, EntityMaps.asString(creationDate));
		properties.put(MODIFICATION_DATE, EntityMaps.asString(modificationDate));
		properties.put(END_DATE, EntityMaps.asString(endDate));
		properties.put(IMPORT_DATE, EntityMaps.asString(importDate));
		properties.put(LAST_EXPORT_DATE, EntityMaps.asString(lastExportDate));
		properties.put(LAST_EXPORT_DATE_DOMOVEA, EntityMaps.asString(lastExportDateDomovea));
		properties.put(PROJECT_NUMBER, projectNumber);
		properties.put(PASSWORD_ENABLED, passwordEnabled);
		properties.put(READY_MODE_CHECKED, readyModeChecked);
		// A null customer is left out entirely, so reading back yields a null customer rather than
		// an empty one.
		if (customer != null) {
			properties.put(CUSTOMER, customer.toMap());
		}
		if (journal != null) {
			Map<String, Object> entries = new HashMap<String, Object>();
			// Each element is stored under its list index and null elements are skipped, so [a,
			// null, b] is stored as keys "0" and "2" and reads back as [a, b].
			for (int i = 0; i < journal.size(); i++) {
				if (journal.get(i) != null) {
					entries.put(String.valueOf(i), journal.get(i).toMap());
				}
			}
			properties.put(JOURNAL, entries);
		}
		if (files != null) {
			Map<String, Object> entries = new HashMap<String, Object>();
			// The files use the same index keying as the journal, and null elements are dropped
			// the same way.
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i) != null) {
					entries.put(String.valueOf(i), files.get(i).toMap());
				}
			}
			properties.put(FILES, entries);
		}
		return properties;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			throw new PersistenceException("no properties for the installation");
		}
		// Parsing errors, including a non-numeric list index, surface as IllegalArgumentException,
		// the parent of NumberFormatException, and are rethrown below as a PersistenceException.
		try {
			// The id is required: a node without one is rejected before any field of this instance
			// is overwritten.
			Long storedId = EntityMaps.getLong(properties, ID);
			if (storedId == null) {
				throw new PersistenceException("the installation has no id");
			}
			this.id = storedId;
			this.name = EntityMaps.getString(properties, NAME);
			this.description = EntityMaps.getString(properties, DESCRIPTION);
			// A missing or non-boolean Current reads as false, since only a stored true or the
			// text "true" in any letter case makes the installation current.
			this.current = Boolean.TRUE.equals(EntityMaps.getBoolean(properties, CURRENT));
			this.creationDate = EntityMaps.getDateTime(properties, CREATION_DATE);
			this.modificationDate = EntityMaps.getDateTime(properties, MODIFICATION_DATE);
			this.endDate = EntityMaps.getDateTime(properties, END_DATE);
			this.importDate = EntityMaps.getDateTime(properties, IMPORT_DATE);
			this.lastExportDate = EntityMaps.getDateTime(properties, LAST_EXPORT_DATE);
			this.lastExportDateDomovea = EntityMaps.getDateTime(properties, LAST_EXPORT_DATE_DOMOVEA);
			this.projectNumber = EntityMaps.getString(properties, PROJECT_NUMBER);
			this.passwordEnabled = EntityMaps.getBoolean(properties, PASSWORD_ENABLED);
			this.readyModeChecked = EntityMaps.getBoolean(properties, READY_MODE_CHECKED);
			this.customer = Customer.fromMap(EntityMaps.getMap(properties, CUSTOMER));
			List<Map<String, Object>> entries = EntityMaps.getList(properties, JOURNAL);
			// The lists are reset before reading, so a reused instance never keeps entries from an
			// earlier load when the stored node has none.
			this.journal = null;
			if (entries != null) {
				this.journal = new ArrayList<JournalEntry>();
				for (Map<String, Object> entry : entries) {
					this.journal.add(JournalEntry.fromMap(entry));
				}
			}
			entries = EntityMaps.getList(properties, FILES);
			this.files = null;
			if (entries != null) {
				this.files = new ArrayList<InstallationFile>();
				for (Map<String, Object> entry : entries) {
					this.files.add(InstallationFile.fromMap(entry));
				}
			}
		} catch (IllegalArgumentException e) {
			// a malformed number or date
			throw new PersistenceException("invalid stored installation: " + e.getMessage(), e);
		}
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which agrees with equals treating two null ids as equal.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also accepts subclasses and rejects null, so comparing with null returns
		// false.
		if (!(obj instanceof Installation)) {
			return false;
		}
		Installation other = (Installation) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}
}

/*
 * Holds the persisted state of one domovea export (timestamp, status, error, counts, generated
 * file bytes, id, mode and file name) and converts it to and from a flat string-keyed property map
 * for the persistence layer. toMap writes only the fields that are set, with -1 as the unset
 * marker for the int counters and the long id and null for the object fields. fromMap reads back
 * only the keys present, so an absent key keeps the field's default. Dates travel as their string
 * form and enums as their int values, and getConfigurable and getNodeName name the place where the
 * map is stored.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class ConfigurationEntity implements MappableEntity {
    private DateTime dateTime;
    private ExportStatus status;
    private ExportError error;
    private Boolean exportRequired;
    /**
     * -1 marks a count as unknown and toMap leaves it out; any other value, including 0, is
     * written.
     */
    private int nbGeneratedDevices = -1;
    private int nbGeneratedGroups = -1;
    private int nbIgnoredDevices = -1;
    private byte[] exportFile;
    private ExportMode exportMode;
    private String fileName;
    private long exportId = -1;

    public ConfigurationEntity(final DateTime dateTime, final ExportStatus status, final ExportError error, final Boolean exportRequired,
            final int nbGeneratedDevices, final int nbGeneratedGroups, final int nbIgnoredDevices, final byte[] exportFile, long exportId,
            final ExportMode exportMode, String fileName) {
        super();
        this.dateTime = dateTime;
        this.status = status;
        this.error = error;
        this.exportRequired = exportRequired;
        this.nbGeneratedDevices = nbGeneratedDevices;
        this.nbGeneratedGroups = nbGeneratedGroups;
        this.nbIgnoredDevices = nbIgnoredDevices;
        // Goes through setExportFile so a null argument becomes an empty array and a non-null one
        // is copied, so later changes to the caller's array do not reach this entity.
        setExportFile(exportFile);
        this.exportId = exportId;
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    public ConfigurationEntity(final Map<String, Object> properties) throws PersistenceException {
        super();
        // Fields whose keys are missing keep their declared defaults: -1 for the counts and id,
        // and null for the rest, exportFile included.
        fromMap(properties);
    }

    /**
     * @return the dateTime field
     */
    public DateTime getDateTime() {
        return dateTime;
    }

    /**
     * @return the status field
     */
    public ExportStatus getStatus() {
        return status;
    }

    /**
     * @return the ExportError field
     */
    public ExportError getError() {
        return error;
    }

    /**
     * @return the exportRequired field
     */
    public Boolean isExportRequired() {
        return exportRequired;
    }

    /**
     * @return the nbGeneratedDevices field
     */
    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    /**
     * @return the nbGeneratedGroups field
     */
    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }

    /**
     * @return the nbIgnoredDevices field
     */
    public int getNbIgnoredDevices() {
        return nbIgnoredDevices;
    }

    /**
     * @return the exportFile field
     */
    public byte[] getExportFile() {
        return exportFile;
    }

    /**
     * Stores a copy of the given file, or an empty array when it is null.
     */
    private void setExportFile(byte[] fileArray) {
        if (fileArray == null) {
            this.exportFile = new byte[0];
        } else {
            this.exportFile = Arrays.copyOf(fileArray, fileArray.length);
        }
    }

    /**
     * @param exportRequired the exportRequired field
     */
    public void setExportRequired(Boolean exportRequired) {
        this.exportRequired = exportRequired;
    }
    
    /**
     * @return the exportMode field
     */
    public ExportMode getExportMode() {
        return exportMode;
    }

    /**
     * @return the export id
     */
    public long getExportId() {
        return exportId;
    }
    
    /**
     * @return fileName
     */
    public String getFileName() {
        return fileName;
    }
    
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> properties = new HashMap<String, Object>();
        if (dateTime != null) {
            // Written with DateTime.toString and read back in fromMap with DateTime.parse, so the
            // two formats must stay in step.
            properties.put("Date", dateTime.toString());
        }
        if (status != null) {
            // Stored as the enum's int value; fromMap turns it back into the enum with
            // ExportStatus.getEnum, and the error and mode below work the same way.
            properties.put("Status", status.getIntValue());
        }
        if (error != null) {
            properties.put("Error", error.getIntValue());
        }
        if (exportRequired != null) {
            properties.put("IsExportRequired", exportRequired);
        }
        // Example: a constructor value of 0 is stored under NbGeneratedDevices as 0, while -1
        // leaves the key out entirely.
        if (nbGeneratedDevices != -1) {
            properties.put("NbGeneratedDevices", nbGeneratedDevices);
        }
        if (nbGeneratedGroups != -1) {
            properties.put("NbGeneratedGroups", nbGeneratedGroups);
        }
        if (nbIgnoredDevices != -1) {
            properties.put("NbIgnoredDevices", nbIgnoredDevices);
        }
        // With the array constructor this is never null, because null becomes an empty array, so
        // the key is written even for an empty file; it is null only after the map constructor
        // when ExportData was absent.
        if (exportFile != null) {
            properties.put("ExportData", exportFile);
        }
        if (exportId != -1) {
            properties.put("Id", exportId);
        }
        if (exportMode != null) {
            properties.put("ExportMode", exportMode.getIntValue());
        }
        // An empty file name is treated like null and is not stored.
        if (fileName != null && !fileName.isEmpty()) {
            properties.put("FileName", fileName);
        }
        return properties;
    }

    @Override
    public final void fromMap(Map<String, Object> properties) throws PersistenceException {
        Object tmp;
        if (properties != null) {
            if ((tmp = properties.get("Date")) != null) {
                // A value that is not a String, or that DateTime.parse rejects, raises a runtime
                // exception rather than PersistenceException.
                dateTime = DateTime.parse((String) tmp);
            }
            if ((tmp = properties.get("Status")) != null) {
                status = ExportStatus.getEnum((Integer) tmp);
            }
            if ((tmp = properties.get("Error")) != null) {
                error = ExportError.getEnum((Integer) tmp);
            }
            if ((tmp = properties.get("IsExportRequired")) != null) {
                exportRequired = (Boolean) tmp;
            }
            if ((tmp = properties.get("NbGeneratedDevices")) != null) {
                // The casts must match the types toMap stores: Integer for the counts and Long for
                // Id below; any other boxed type fails with ClassCastException.
                nbGeneratedDevices = (Integer) tmp;
            }
            if ((tmp = properties.get("NbGeneratedGroups")) != null) {
                nbGeneratedGroups = (Integer) tmp;
            }
            if ((tmp = properties.get("NbIgnoredDevices")) != null) {
                nbIgnoredDevices = (Integer) tmp;
            }
            if ((tmp = properties.get("ExportData")) != null) {
                exportFile = (byte[]) tmp;
            }
            if ((tmp = properties.get("Id")) != null) {
                exportId = (Long) tmp;
            }
            if ((tmp = properties.get("ExportMode")) != null) {
                exportMode = ExportMode.getEnum((Integer) tmp);
            }
            if ((tmp = properties.get("FileName")) != null) {
                fileName = (String) tmp;
            }
        }
    }
    
    /**
     *
     * @return configurable name
     */
    @Override
    public String getConfigurable() {
        // Must equal the configurable type registered by DomoveaExportConfigurable and the name
        // that DomoveaExportConfiguration reads and deletes.
        return "DomoveaExportData";
    }
    
    /**
     *
     * @return Entity name
     */
    @Override
    public String getNodeName() {
        // Node name of the entity inside the configurable; DomoveaExportConfiguration looks up its
        // stored map under this same key.
        return "DomoveaExport";
    }

}

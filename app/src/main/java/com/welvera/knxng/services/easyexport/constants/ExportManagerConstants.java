package com.welvera.knxng.services.easyexport.constants;

/**
 * Holds the configuration property ids, their descriptions and defaults, and the event topic and
 * field names used by the export manager. The class is final and its constructor private, so it is
 * never instantiated or extended. Each value is a static final String or int literal, so Java
 * inlines it into every class that reads it; changing a value means recompiling those callers too,
 * or they keep the old one. Only the file extension, max devices and max groups properties have
 * defaults here. The property ids and field keys are compared as exact, case-sensitive strings:
 * EXPORT_LANGUAGE is lowercase while the other field keys start with a capital. EXPORT_EVENT_TOPIC
 * ends with a slash, so appending an event name such as RESET gives a full topic with no separator
 * to add.
 */
public final class ExportManagerConstants {


    /**
     * Id of the property defining the name of the targeted software.
     */
    public final static String PROP_APP_NAME = "appname";

    /**
     * Description of the property defining the name of the targeted software.
     */
    public final static String PROP_APP_DESCRIPTION = "The name of the targeted software.";


    /**
     * Id of the property defining the name of the export version.
     */
    public final static String PROP_VERSION_NAME = "version";

    /**
     * Description of the property defining the export version.
     */
    public final static String PROP_VERSION_DESCRIPTION = "The export version number.";


    /**
     * Id of the property defining the file extension.
     */
    public final static String PROP_FILE_EXTENSION_NAME = "fileextension";

    /**
     * Description of the property defining the file extension.
     */
    public final static String PROP_FILE_EXTENSION_DESCRIPTION = "The extension to use in case of an file export.";

    /**
     * Default value of the file extension property (.ezt)
     */
    public final static String PROP_FILE_EXTENSION_DEFAULT_VALUE = ".ezt";


    /**
     * Id of the property defining the maximum number of devices an export can create.
     */
    public final static String PROP_MAX_DEVICES_NAME = "maxdevices";

    /**
     * Description of the property defining the maximum number of devices an export can create.
     */
    public final static String PROP_MAX_DEVICES_DESCRIPTION = "The maximum number of devices an export can create.";

    /**
     * Default value  of the maximum number of devices an export can create.
     */
    public final static int PROP_MAX_DEVICES_DEFAULT_VALUE = 500;


    /**
     * Id of the property defining the maximum number of groups an export can create.
     */
    public final static String PROP_MAX_GROUPS_NAME = "maxgroups";

    /**
     * Description of the property defining the maximum number of groups an export can create.
     */
    public final static String PROP_MAX_GROUPS_DESCRIPTION = "The maximum number of groups an export can create.";

    /**
     * Default value  of the maximum number of groups an export can create.
     */
    public final static int PROP_MAX_GROUPS_DEFAULT_VALUE = 100;




    // event stuff
    /**
     * The topic managed by the Export Manager
     */
    public final static String EXPORT_EVENT_TOPIC  = "com/welvera/services/export/ExportEvent/";

    /**
     * The event to notify when we reset the state of the export manager
     */
    public final static String EXPORT_EVENT_RESET = "RESET";

    /**
     * The event to notify when the Export Manager informs an export is required.
     */
    public final static String  EXPORT_EVENT_EXPORT_REQUIRED   = "EXPORTREQUIRED";


    /**
     * The Field linked to the date of the Event.
     */
    public final static String EXPORT_DATE = "Date";

    /**
     * The Field linked to the export status.
     */
    public final static String EXPORT_STATUS = "Status";

    /**
     * The Field linked to the error in the  status.
     */
    public final static String EXPORT_ERROR = "Error";

    /**
     * The Field linked to the Export available flag.
     */
    public final static String EXPORT_REQUIRED = "IsExportRequired";

    /**
     * The Field linked to the number of devices exported.
     */
    public final static String EXPORT_NB_DEVICES = "NbGeneratedDevices";

    /**
     * The Field linked to the number of groups exported.
     */
    public final static String EXPORT_NB_GROUPS = "NbGeneratedGroups";

    /**
     * The Field linked to the number of ignored devices at export.
     */
    public final static String EXPORT_NB_IGNORED_DEVICES = "NbIgnoredDevices";

    /**
     * The Field linked to the exported data.
     */
    public final static String EXPORT_DATA = "ExportData";


    /**
     * The Field linked to the export host.
     */
    public final static String EXPORT_HOST = "ExportHost";

    /**
     * The Field linked to the export port.
     */
    public final static String EXPORT_PORT = "ExportPort";


    /**
     * Id
     */
    public final static String EXPORT_ID = "Id";

    /**
     * Language
     */
    public final static String EXPORT_LANGUAGE = "language";

    /**
     * Private constructor for avoiding instantiation of the class
     */
    private ExportManagerConstants() {
        // do nothing
    }
}

/*
 * Holds the string constants for the Domovea export: a property name with its description and
 * default value, the service label, default application name and version, the keys for export
 * configuration data, and a mapping catalog file path. The class only groups these values and
 * computes nothing.
 */
package com.welvera.knxng.easyexport.domovea.constants;

/**
 * {@link DomoveaExportManagerConstants} give constants for Export
 * 
 */
public class DomoveaExportManagerConstants {

    /**
     * A private constructor stops the class from being instantiated, since every member is static.
     */
    private DomoveaExportManagerConstants() {
    }

    /**
     * This name belongs with the description and default value on the next two lines.
     */
    public static final String PROP_ADDRESS_VALIDATOR_NAME = "addressvalidator";
    public static final String PROP_ADDRESS_VALIDATOR_DESCRIPTION = "The regular expression used to check if a group address is a domovea group address.";
    public static final String PROP_ADDRESS_VALIDATOR_DEFAULT_VALUE = "5120;12287:13312;16383";

    public static final String LABEL_SERVICE = "Domovea Export Service";
    public static final String PROP_APP_NAME_DEFAULT_VALUE = "Domovea";
    public static final String PROP_VERSION_DEFAULT_VALUE = "1.0.0.0";

    public static final String DOMOVEA_EXPORT_CONFIGURABLE_TYPE = "DomoveaExportData";
    public static final String DOMOVEA_EXPORT_CONFIGURABLE_NODE = "DomoveaExport";
    public static final String DOMOVEA_EXPORT_MODE = "ExportMode";
    public static final String DOMOVEA_EXPORT_MODE_NAME = "ExportModeName";
    public static final String DOMOVEA_CATALOG_FILE = "mapping/MappingCatalog.xml";
    public static final String DOMOVEA_FILE_NAME = "FileName";
}

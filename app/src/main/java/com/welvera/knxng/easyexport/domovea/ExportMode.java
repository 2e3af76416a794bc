package com.welvera.knxng.easyexport.domovea;

/**
 * This enum is the representation of the export mode.
 */
public enum ExportMode {
    /**
     * use the file mode to export.
     */
    FILE(0),
    /**
     * use the domovea Server to export.
     */
    DOMOVEASERVER(1),
    /**
     * use the usb key to export.
     */
    USB(2);

    private final int intValue;
    private final String translationKey;

    ExportMode(int exportModeInt) {
        this.intValue = exportModeInt;
        // Values 0 and 1 get their own keys and any other value falls to the USB key, so a new
        // constant needs its own case here.
        switch(exportModeInt) {
            case 0:
                this.translationKey = "export.direct.label";
                break;
            case 1:
                this.translationKey = "export.domovea.label";
                break;
            default:
                this.translationKey = "export.usb.label";
        }
    }

    /**
     * get the int value of the export mode.
     * @return the int value..
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * get the ExportMode enum from int value.
     * @param exportModeInt the int value of the desired enum type.
     * @return the associated exportMode enum.
     */
    public static ExportMode getEnum(int exportModeInt) {
        // Linear scan over the constants. An unknown value never throws; it falls back to FILE.
        for (ExportMode exportModeEnum : ExportMode.values()) {
            if (exportModeEnum.getIntValue() == exportModeInt) {
                return exportModeEnum;
            }
        }
        // default FILE
        return FILE;
    }

    /**
     * get the translation key of the export mode.
     * @return the key.
     */
    public String getTranslationKey() {
        return this.translationKey;
    }
}

package com.welvera.knxng.easyexport.domovea;

/**
 * This class brings together all the constants of the domovea exporters.
 */
public final class DomoveaMapperConstants {
    protected static final int DEFAULT_LOCATION = 1;
    protected static final String DPT = "DPT";
    protected static final String PARAM = "PARAM";
    protected static final String CHANNEL = "CHANNEL";
    protected static final Object ACTIVATION = "ACTIVATION";
    protected static final String NAME_SEPARATOR =" - ";
    /**
     * Not final, so it can be changed at run time, and the change affects every mapper that reads
     * it.
     */
    protected static int MAX_DESCRIPTION_LENGTH = 200;


    private DomoveaMapperConstants() {
    }
}

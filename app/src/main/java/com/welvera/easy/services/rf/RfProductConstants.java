/*
 * Holds the RF record size constant; the private constructor blocks instantiation.
 */
package com.welvera.easy.services.rf;

public class RfProductConstants {

    public static final int RF_RECORD_SIZE = 24;

    private RfProductConstants() {
        super();
    }
}

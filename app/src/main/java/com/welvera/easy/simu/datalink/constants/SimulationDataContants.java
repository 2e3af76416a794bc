/*
 * Constants for the simulation: one event topic prefix, topic suffixes for bus finish and reset
 * and for loading start and stop, and a fixed coupler DD2 built from a catalog reference with the
 * FEC profile. The private constructor means the holder is never instantiated.
 */
package com.welvera.easy.simu.datalink.constants;

import com.welvera.easy.address.DD2;
import com.welvera.easy.common.ProductCatalogReference;
import com.welvera.easy.common.ProductProfile;

public class SimulationDataContants {
    public static final String EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/simulation/";

    public static final String EVENT_TOPIC_FINISHED = "bus/FINISHED";
    public static final String EVENT_TOPIC_RESET = "bus/RESET";

    public static final String EVENT_TOPIC_LOADING_START = "loading/START";
    public static final String EVENT_TOPIC_LOADING_STOP = "loading/STOP";

    private SimulationDataContants() {
    }

    public static final DD2 COUPLER_DD2 = new DD2(new ProductCatalogReference(9, 8330, 0), ProductProfile.FEC);
}

/*
 * Interface for creating simulation data from a named file and its input stream, with a replace
 * flag and a creation-state query.
 */
package com.welvera.easy.simu.datalink;

import java.io.InputStream;

public interface SimulationDataCreator {
    void createSimulationData(String cvsSimulationDataFile,
        InputStream stream,
        boolean replace);
    
    boolean getCreatingSimulationState();
}

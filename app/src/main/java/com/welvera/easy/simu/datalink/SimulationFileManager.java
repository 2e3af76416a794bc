/*
 * Interface for importing simulation data from a named file and its stream, returning a boolean,
 * and for exporting it as a string.
 */
package com.welvera.easy.simu.datalink;

import java.io.InputStream;

public interface SimulationFileManager {
    boolean importSimulationData(String cvsSimulationDataFile,
        InputStream stream,
        boolean replace);

    String exportSimulationData();
}

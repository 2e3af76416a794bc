/*
 * Declares how a bus-versus-configuration installation comparison is started, stopped and run
 * after a download, plus a callback for the coupler discovery result.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.common.CouplerConflictCauseEnum;

public interface CompareInstallationManager {

    void compareInstallationOnBusAndInConfig();

    void stopComparingInstallation();

    void notifyCouplerDiscoveryResult(final CouplerConflictCauseEnum couplerConflictCause);

    void compareInstallationWhenDownloadIsFinished();

}

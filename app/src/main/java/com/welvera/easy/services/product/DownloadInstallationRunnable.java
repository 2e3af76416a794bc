package com.welvera.easy.services.product;

/**
 * Interface pour le telechargement l'installation.
 */
public interface DownloadInstallationRunnable extends ProductWorker {

    /**
     * Telecharger l'installation sans se soucier des blocs de lignes ni de l'adressage.
     */
    void downloadInstallation();
}

package com.welvera.easy.services.product;

/**
 * Interface du gestionnaire du téléchargement de l'installation.
 */
public interface DownloadInstallationManager {

    /**
     * Télécharger l'installation complète, incluant les block de lignes et la reception des IA Rf.
     */
    void startDownloadInstallationProcess();
}

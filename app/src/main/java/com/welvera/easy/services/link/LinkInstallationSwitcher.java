package com.welvera.easy.services.link;

/**
 * Declares an interface with no methods, so implementing it adds no behavior.
 */
public interface LinkInstallationSwitcher {
}

/*
 * Declares a single operation, cleanGhostLinks, which takes no input and returns nothing.
 */
package com.welvera.easy.services.link;

public interface GhostLinksFinder {

    void cleanGhostLinks();

}

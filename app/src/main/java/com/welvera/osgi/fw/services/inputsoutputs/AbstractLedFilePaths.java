package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * The files through which a platform drives the LEDs of the box; each platform gives its own.
 */
public abstract class AbstractLedFilePaths {
}

package com.welvera.osgi.fw.services.platform;

/**
 * States of the watchdog of the platform. The platform this program runs on has none.
 */
public enum WatchdogState {
}

package com.welvera.osgi.fw.services.platform;

/**
 * States of a process of the platform. The platform this program runs on manages no process.
 */
public enum ServiceState {
}

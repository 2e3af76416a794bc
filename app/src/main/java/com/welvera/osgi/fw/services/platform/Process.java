package com.welvera.osgi.fw.services.platform;

/**
 * A process running on the platform, as listed by {@link PlatformManager#getRunningProcesses()}.
 */
public class Process {
}

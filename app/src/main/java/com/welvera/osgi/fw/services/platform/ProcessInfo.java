package com.welvera.osgi.fw.services.platform;

/**
 * Information about a process of the platform, as given by
 * {@link PlatformManager#getProcessInfo(ProcessName)}.
 */
public class ProcessInfo {
}

package com.welvera.osgi.fw.services.platform;

/**
 * The processes of the platform that {@link PlatformManager} manages. The platform this program
 * runs on manages none.
 */
public enum ProcessName {
}

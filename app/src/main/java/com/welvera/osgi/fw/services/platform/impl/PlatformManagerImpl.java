/*
 * Publishes PlatformManager as an OSGi component whose only live data is a SoftwareVersion built
 * from framework properties on activation and on each configuration change. getSoftwareVersion
 * hands out that object, so it is null until activation has run. getSerialNumber logs an error and
 * returns null. Every other operation throws PlatformException with one shared message, so callers
 * must catch it rather than expect a result.
 */
package com.welvera.osgi.fw.services.platform.impl;

import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.platform.ProcessInfo;
import com.welvera.osgi.fw.services.platform.ProcessName;
import com.welvera.osgi.fw.services.platform.ServiceState;
import com.welvera.osgi.fw.services.platform.SoftwareVersion;
import com.welvera.osgi.fw.services.platform.WatchdogState;
import com.welvera.osgi.fw.services.platform.exception.PlatformException;
import com.zalnoren.util.common.PropertyUtils;

import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link PlatformManager} for Windows platform.
 * 
 */
@Component
@Service(value = PlatformManager.class)
public class PlatformManagerImpl implements PlatformManager {

    /**
     * Message for every PlatformException thrown here and for the error logged by getSerialNumber.
     */
    private static final String NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM = "not implemented on windows platform";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Version suffix that causes the build date to be appended to the application version.
     */
    private static final String MAVEN_DEV_SUFFIX = "SNAPSHOT";

    /**
     * Replaced by a new object on each activation or modification rather than updated in place.
     */
    protected SoftwareVersion versions;

    protected FileUtils fileUtils = new FileUtils();

    /**
     * Activates or updates the component and reads the software versions
     */
    @Activate
    @Modified
    protected void activate(BundleContext bundleContext) {
        // Runs for both @Activate and @Modified, so a configuration change rebuilds the versions
        // from the current properties.
        initOSVersion(bundleContext);
    }

    /**
     * Extract software versions from BundleContext properties
     */
    private void initOSVersion(BundleContext bundleContext) {
        // A fresh object each time, so a reference handed out earlier keeps the old values.
        versions = new SoftwareVersion();
        // Each BundleContext.getProperty value is stored as returned, which is null when the
        // property is absent.
        versions.setOsName(bundleContext.getProperty("org.osgi.framework.os.name"));
        versions.setOsVersion(bundleContext.getProperty("org.osgi.framework.os.version"));
        versions.setJvmVersion(bundleContext.getProperty("java.specification.version"));
        versions.setSoftwareName(bundleContext.getProperty("com.welvera.application.name"));
        String applicationVersion = PropertyUtils
                .getProperty(bundleContext, "com.welvera.application.version");
        // The check is case-sensitive and skips a null version. For example, 1.2.0-SNAPSHOT with
        // date property b42 becomes 1.2.0-SNAPSHOT-b42, while 1.2.0 and 1.2.0-snapshot stay
        // unchanged.
        if (applicationVersion != null && applicationVersion.endsWith(MAVEN_DEV_SUFFIX)) {
            String applicationDate = PropertyUtils.getProperty(bundleContext,
                    "com.welvera.application.date");
            applicationVersion += "-" + applicationDate;
        }
        versions.setSoftwareVersion(applicationVersion);
        versions.setVendor(bundleContext.getProperty("com.welvera.application.vendor"));
        versions.setVendorInfo(bundleContext.getProperty("com.welvera.application.info"));
        versions.setVendorURL(bundleContext.getProperty("com.welvera.application.vendorURL"));
    }

    @Override
    public SoftwareVersion getSoftwareVersion() {
        // Returns the field itself, so a caller holding it sees no later rebuild.
        return versions;
    }

    @Override
    public void setHostname(String generatedHostname) throws PlatformException {
        // Throws whatever the argument is, so the hostname is never changed here.
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public String getHostname() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public String getDefaultHostname() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public void setProcessState(ProcessName processName, ServiceState state) throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public ServiceState getProcessState(ProcessName processName) throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public List<com.welvera.osgi.fw.services.platform.Process> getRunningProcesses() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public void setWatchdogState(WatchdogState state, long delay) throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public WatchdogState getWatchdogState() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public ProcessInfo getProcessInfo(ProcessName processName) throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public String getSerialNumber() {
        // Unlike the other operations this one does not throw; it logs at error level on every
        // call and returns null.
        logger.error(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
        return null;
    }

    @Override
    public byte[] getFrameworkLogs() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    /**
     * Throws before any log is touched, so nothing is deleted.
     */
    @Override
    public void deleteFrameworkLogs() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

    @Override
    public byte[] getLogsArchive() throws PlatformException {
        throw new PlatformException(NOT_IMPLEMENTED_ON_WINDOWS_PLATFORM);
    }

}

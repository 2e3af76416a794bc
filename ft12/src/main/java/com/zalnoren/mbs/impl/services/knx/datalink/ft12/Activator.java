package com.zalnoren.mbs.impl.services.knx.datalink.ft12;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * This is the activator for class of the KNX serial driver service.
 */
public class Activator extends AbstractDataLinkActivator {

    /** Debug mode System Property */
    private static final String LOG_DEBUG = "mbs.knx.datalink.ft12.debug";
    /** Console log mode property name */
    private static final String LOG_PRINT = "mbs.knx.datalink.ft12.console";
    // Name of the registered managed service
    private static final String FACTORY_PID = "mbs.knx.datalink.ft12.fpid";
    // Name of the service
    private static final String FACTORY_NAME = "FT1.2 Driver Configuration";

    /**
     * Invoked by the framework to start the bundle
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Boolean.getBoolean reads a JVM system property, so debug and console output are switched
        // at startup rather than through the configuration.
        super.log.setLogLevel(Boolean.getBoolean(LOG_DEBUG) ? 4 : Log.DEFAULT_LOG_LEVEL);
        super.log.setPrintLevel(Boolean.getBoolean(LOG_PRINT) ? 4 : Log.DEFAULT_PRINT_LEVEL);
    }

    /** Implements abstract parent's method */
    public final String getName() {
        return FACTORY_NAME;
    }

    /** Implements abstract parent's method */
    protected final String getFactoryPid() {
        return FACTORY_PID;
    }

    /** Implements abstract parent's method */
    protected AbstractDataLink createDataLink(Dictionary props) throws ConfigurationException {
        // Each configuration gets its own Service sharing the bundle log; a configuration without
        // "port" fails in the Service constructor with IllegalArgumentException.
        return new Service(props, super.log);
    }
}

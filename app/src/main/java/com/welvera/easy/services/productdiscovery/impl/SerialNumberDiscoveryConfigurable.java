package com.welvera.easy.services.productdiscovery.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Configurable for the serial number discovery, keyed by SNDiscovery.
 * Its child nodes are named after the discovery dates.
 */

@Component(immediate = true)
@Service
@Properties({ @Property(name = "configurable_type", value = SerialNumberDiscoveryConfigurable.TYPE),
        @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1") })
public class SerialNumberDiscoveryConfigurable extends BaseConfigurable {

    /**
     * The type of the serial number discovery configurable.
     */
    public static final String TYPE = "SNDiscovery";


    /**
     * Default Constructor.
     */
    public SerialNumberDiscoveryConfigurable() {
        // TYPE is the key DiscoveryManagerImpl uses to look this configurable up. Its children are
        // named after discovery dates, so changing the key loses the stored dates.
        super(TYPE);
    }

}

/*
 * Holds the on/off flag and the period for cyclic discovery, and converts both to and from a
 * property map. toMap writes the two values under the "Enabled" and "Period" keys. fromMap reads
 * them back and keeps the current value for any key that is absent or holds the wrong type.
 * getConfigurable and getNodeName return fixed type and node names.
 */
package com.welvera.easy.services.product;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class CyclicDiscoveryConfiguration implements MappableEntity {

    private static final long serialVersionUID = 2068537484138595049L;

    public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
    public static final String CONFIGURATION_NODE = "CyclicDiscovery";

    public static final String PROPERTY_ENABLE_CYCLIC_DISCOVERY = "Enabled";
    public static final boolean PROPERTY_ENABLE_CYCLIC_DISCOVERY_DEFAULT_VALUE = false;
    public static final String PROPERTY_CYCLIC_DISCOVERY_PERIOD = "Period";
    /**
     * The field initializer below repeats this literal instead of referring to the constant, so
     * changing one does not change the other.
     */
    public static final long PROPERTY_CYCLIC_DISCOVERY_PERIOD_DEFAULT_VALUE = 600000L;

    private boolean enableCyclicDiscovery = false;
    private long cyclicDiscoveryPeriod = 600000L;

    public CyclicDiscoveryConfiguration() {
    }

    /**
     * Calls the no-arg constructor and then overwrites both fields. Period is not range-checked,
     * so a zero or negative value is stored as given.
     */
    public CyclicDiscoveryConfiguration(final boolean enabled, final long period) {
        this();
        this.cyclicDiscoveryPeriod = period;
        this.enableCyclicDiscovery = enabled;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> props = new HashMap<>();
        props.put(PROPERTY_CYCLIC_DISCOVERY_PERIOD, this.cyclicDiscoveryPeriod);
        props.put(PROPERTY_ENABLE_CYCLIC_DISCOVERY, this.enableCyclicDiscovery);
        return props;
    }

    @Override
    public void fromMap(final Map<String, Object> properties) throws PersistenceException {
        // A null map leaves both fields at their current values instead of failing.
        if (properties != null) {
            final Object enabled = properties.get(PROPERTY_ENABLE_CYCLIC_DISCOVERY);
            if (enabled instanceof Boolean) {
                this.enableCyclicDiscovery = (Boolean) enabled;
            }

            final Object period = properties.get(PROPERTY_CYCLIC_DISCOVERY_PERIOD);
            // Only a boxed Long is accepted. For example, an Integer 600000 in the map fails this
            // check, and the period stays at its previous value.
            if (period instanceof Long) {
                this.cyclicDiscoveryPeriod = (Long) period;
            }
        }
    }

    public String getConfigurable() {
        return CONFIGURABLE_TYPE;
    }

    public String getNodeName() {
        return CONFIGURATION_NODE;
    }

    public boolean isEnableCyclicDiscovery() {
        return this.enableCyclicDiscovery;
    }

    public void setEnableCyclicDiscovery(final boolean enableCyclicDiscovery) {
        this.enableCyclicDiscovery = enableCyclicDiscovery;
    }

    public long getCyclicDiscoveryPeriod() {
        return this.cyclicDiscoveryPeriod;
    }

    public void setCyclicDiscoveryPeriod(final long cyclicDiscoveryPeriod) {
        this.cyclicDiscoveryPeriod = cyclicDiscoveryPeriod;
    }

}

/*
 * OSGi declarative-services component, activated immediately and published as a service, that
 * registers the "SimulatedProducts" configurable type both as its configurable_type property and
 * through the BaseConfigurable constructor; SimulatedProduct.getConfigurable returns this same
 * constant.
 */
package com.welvera.easy.simu.datalink.model;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service()
@Properties(value = @Property(name = "configurable_type", value = SimulatedProductConfigurable.SIMULATED_CONFIGURABLE_TYPE))
public class SimulatedProductConfigurable extends BaseConfigurable {
    public static final String SIMULATED_CONFIGURABLE_TYPE = "SimulatedProducts";

    public SimulatedProductConfigurable() {
        super(SIMULATED_CONFIGURABLE_TYPE);
    }

}

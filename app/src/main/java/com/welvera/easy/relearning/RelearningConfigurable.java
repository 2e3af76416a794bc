/*
 * OSGi Declarative Services component, activated immediately and published as a service. Its
 * configurable_type is "Relearning", the same constant MappableRelearningImpl returns from
 * getConfigurable, and two further service properties are set to "1".
 */
package com.welvera.easy.relearning;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({
	@Property(name = "configurable_type", value = RelearningConfigurable.RELEARNING_CONFIGURABLE),
	@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"),
	@Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1")
})
public class RelearningConfigurable extends BaseConfigurable {

	public static final String RELEARNING_CONFIGURABLE = "Relearning";

	public RelearningConfigurable() {
		super(RELEARNING_CONFIGURABLE);
	}
}

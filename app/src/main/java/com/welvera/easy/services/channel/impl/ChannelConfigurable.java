/*
 * Registers an immediately activated configtree configurable named "Channels" whose behaviour all
 * comes from BaseConfigurable; it carries the service properties IS_INSTALLATION_CONFIGURATION and
 * SCAN_FOR_LAST_UPDATE_DATE, both set to "1".
 */
package com.welvera.easy.services.channel.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({ //
		@Property(name = "configurable_type", value = "Channels"), //
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"), //
		@Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1"), //
})
public class ChannelConfigurable extends BaseConfigurable {
	public ChannelConfigurable() {
		super("Channels");
	}
}

/*
 * Registers "Installations" at activation as a configuration tree entry, both as the
 * configurable_type service property and as the name passed to BaseConfigurable.
 */
package com.welvera.knxng.services.installation.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate=true)
@Service
@Properties({
	@Property(name="configurable_type",value="Installations")
})
public class InstallationConfigurable extends BaseConfigurable {
	
	public InstallationConfigurable() {
		// This name should stay equal to the configurable_type value above.
		super("Installations");
	}
	
}

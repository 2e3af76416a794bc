/*
 * Registers an immediately activated configurable of type Installer, exposing it as a service
 * whose configurable_type property matches the name passed to BaseConfigurable.
 */
package com.welvera.knxng.services.installation.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties(@Property(name = "configurable_type", value = "Installer"))
public class InstallerConfigurable extends BaseConfigurable {

	public InstallerConfigurable() {
		super("Installer");
	}

}

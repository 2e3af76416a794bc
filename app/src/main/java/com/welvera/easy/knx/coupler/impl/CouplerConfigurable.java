/*
 * Registers, as an immediately activated OSGi service, a configuration-tree configurable named
 * "RfCoupler" and flagged as installation configuration; the name passed to the base class matches
 * the configurable_type property.
 */
package com.welvera.easy.knx.coupler.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate=true)
@Service
@Properties({
		@Property(name = "configurable_type", value = "RfCoupler"),
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1") })
public class CouplerConfigurable extends BaseConfigurable{
	public CouplerConfigurable(){
		super("RfCoupler");
	}
}

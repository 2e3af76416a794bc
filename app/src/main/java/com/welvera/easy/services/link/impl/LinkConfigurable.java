package com.welvera.easy.services.link.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * The group link installation configurable: the links are part of what an installation archive
 * holds.
 */
@Component(immediate = true)
@Service
@Properties({ //
		@Property(name = "configurable_type", value = "GroupLinks"), //
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"), //
})
public class LinkConfigurable extends BaseConfigurable {
	public LinkConfigurable() {
		super("GroupLinks");
	}
}

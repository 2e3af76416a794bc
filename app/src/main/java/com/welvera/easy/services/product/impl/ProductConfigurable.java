/*
 * Publishes an immediately started configurable whose service properties declare type "Products"
 * and set the installation-configuration and last-update-date-scan flags to "1"; all behaviour
 * comes from the base class.
 */
package com.welvera.easy.services.product.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * The product installation configurable.
 * 
 */
@Component(immediate=true)
@Service
@Properties(
{	@Property(name="configurable_type", value="Products"), 
	@Property(name="IS_INSTALLATION_CONFIGURATION", value="1"),
	@Property(name="SCAN_FOR_LAST_UPDATE_DATE", value="1")}
)
public class ProductConfigurable extends BaseConfigurable
{

	/**
	 * Constructor
	 */
	public ProductConfigurable()
	{
		// Passes "Products" to the base constructor, the same string as the configurable_type
		// property.
		super("Products");
	}


}

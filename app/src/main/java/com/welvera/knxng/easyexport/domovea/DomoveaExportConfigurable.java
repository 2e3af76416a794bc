/*
 * Registers, at activation, an OSGi service component that declares the DomoveaExportData
 * configurable, the name ConfigurationEntity returns, and marks it as installation configuration.
 */
package com.welvera.knxng.easyexport.domovea;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({
    @Property(name = "configurable_type", value = "DomoveaExportData"),
    @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1") })
public class DomoveaExportConfigurable extends BaseConfigurable {

    public DomoveaExportConfigurable() {
        super("DomoveaExportData");
    }
}

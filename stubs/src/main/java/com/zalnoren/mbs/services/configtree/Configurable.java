/*
 * Stand-in for the platform's configurable (com.zalnoren.mbs.services.configtree.Configurable),
 * written from its callers in this program.
 */
package com.zalnoren.mbs.services.configtree;

/**
 * One type of configuration of the config tree (products, channels, installations...): a tree of
 * {@link ConfigNode}s kept by the {@link ConfigTreeAdmin}. Components register one as a service
 * with the property {@code configurable_type} naming the type.
 */
public interface Configurable {

	/**
	 * @return the root node of this type's configuration, or {@code null} when none is stored
	 */
	ConfigNode getConfig();
}

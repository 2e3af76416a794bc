/*
 * Stand-in for the platform's base configurable
 * (com.zalnoren.mbs.services.configtree.BaseConfigurable), written from its callers in this
 * program.
 */
package com.zalnoren.mbs.services.configtree;

/**
 * A {@link Configurable} of a named type whose configuration is the one the running
 * {@link ConfigTreeAdmin} keeps for that type.
 */
public class BaseConfigurable implements Configurable {

	private final String type;

	/**
	 * @param type
	 *            the configuration type, the same as the service property
	 *            {@code configurable_type}
	 */
	public BaseConfigurable(String type) {
		this.type = type;
	}

	/**
	 * @return the root node of this type's configuration, or {@code null} when none is stored or
	 *         no config tree runs
	 */
	public ConfigNode getConfig() {
		ConfigTreeAdminImpl admin = ConfigTreeAdminImpl.getActive();
		return admin == null ? null : admin.getRoot(type);
	}

	public String toString() {
		return "Configurable " + type;
	}
}

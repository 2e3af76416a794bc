package com.welvera.osgi.fw.services.topology;

/**
 * Constants of the locations tree.
 */
public final class TopologyConstants {

	/** Id of the root location of the tree; products and channels with no other place stand there. */
	public static final Long ROOT_ID = Long.valueOf(1L);

	private TopologyConstants() {
	}
}

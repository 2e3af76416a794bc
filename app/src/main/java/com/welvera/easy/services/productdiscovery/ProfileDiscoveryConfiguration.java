package com.welvera.easy.services.productdiscovery;

/**
 * Configuration keys (pids) of the discovery manager: how long, in seconds, the discovery of each
 * product profile listens to the bus. The values are Integer properties of the component
 * configuration of the discovery manager.
 */
public enum ProfileDiscoveryConfiguration {

	FEC_PROFILE_DISCOVERY_DURATION(ProfileDiscoveryConfiguration.FEC_DURATION_PID),

	SEC_PROFILE_DISCOVERY_DURATION(ProfileDiscoveryConfiguration.SEC_DURATION_PID);

	/** pid of the FEC discovery duration, for the component properties */
	public static final String FEC_DURATION_PID = "discovery.profile.fec.duration";

	/** pid of the SEC discovery duration, for the component properties */
	public static final String SEC_DURATION_PID = "discovery.profile.sec.duration";

	private final String pid;

	private ProfileDiscoveryConfiguration(String pid) {
		this.pid = pid;
	}

	public String getPid() {
		return pid;
	}
}

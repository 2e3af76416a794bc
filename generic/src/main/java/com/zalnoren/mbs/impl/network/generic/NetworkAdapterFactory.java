package com.zalnoren.mbs.impl.network.generic;

public final class NetworkAdapterFactory {

	private NetworkAdapterFactory() {
		// can not be instantiated
	}

	/**
	 * Creates an adapter matching the access type reported by the script;
	 * a plain adapter is used when the script gives no result.
	 */
	public static GenericNetworkAdapter newNetworkAdapter(NetInterface adapter) {

		String[] rawAccessType =Scripts.execScript(
				"NetworkAdapter_getAccessType", new String[] { adapter.getName() });
		// No result, or an empty one, falls back to a plain adapter.
		if (null == rawAccessType || 0 == rawAccessType.length) {
			return new GenericNetworkAdapter(adapter);
		}

		// Only the first line counts. Non-numeric text throws NumberFormatException, and any type
		// other than 0 or 1 throws IllegalStateException.
		switch (Integer.parseInt(rawAccessType[0])) {
		case 0:
			return new GenericNetworkAdapter(adapter);
		case 1:
			return new GenericWLANAdapter(adapter);
		default:
			throw new IllegalStateException(
					"Unknown access type for network adapter: "
					+ adapter.getName());
		}
	}
}

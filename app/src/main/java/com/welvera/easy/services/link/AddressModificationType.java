package com.welvera.easy.services.link;

/**
 * What a link creation or removal does to the group address of a datapoint.
 */
public enum AddressModificationType {
	/** a new address is given to the datapoint */
	ADD,
	/** the datapoint keeps its address */
	KEEP,
	/** the datapoint keeps its address, which no link uses any more */
	KEEP_UNUSED,
	/** the datapoint gets another address */
	CHANGE,
	/** the datapoint takes back an address that was in use */
	RECYCLE,
	/** the address is removed from the datapoint */
	REMOVE
}

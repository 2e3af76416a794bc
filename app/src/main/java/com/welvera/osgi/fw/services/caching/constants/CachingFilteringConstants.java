package com.welvera.osgi.fw.services.caching.constants;

/**
 * Properties added to every cached item, on which the cached items are filtered.
 */
public enum CachingFilteringConstants {
	/** The id of the cached entity (its node name), as a string. */
	CACHING_ID,
	/** The type of the cached entity: its configurable. */
	CACHING_ITEM_TYPE;
}

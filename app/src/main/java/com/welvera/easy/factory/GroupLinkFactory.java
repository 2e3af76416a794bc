package com.welvera.easy.factory;

import com.welvera.easy.link.GroupLink;

import java.util.Collection;
import java.util.Map;

/**
 * Builds group links from channel ids or from persistence.
 */
public interface GroupLinkFactory {

	/**
	 * @return a new group link between the given input and output channels
	 */
	GroupLink create(Collection<Long> inputChannels, Collection<Long> outputChannels);

	/**
	 * @return the group link built from its persisted properties, or null when they can't be read
	 */
	GroupLink create(Long groupLinkId, Map<String, Object> properties);
}

package com.welvera.easy.link;

import com.welvera.easy.common.LinkState;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A group link: the input (transmitter) channels, the output channels they command, and the links
 * between their datapoints. It is stored under the configurable "GroupLinks", one node per group
 * link named by its id. Identity rests on the id alone.
 */
public class GroupLink implements MappableEntity {

	private static final String CONFIGURABLE = "GroupLinks";
	private static final String INPUT_CHANNEL_IDS = "inputChannelIds";
	private static final String OUTPUT_CHANNEL_IDS = "outputChannelIds";
	private static final String STATE = "state";
	private static final String LINKS = "links";
	private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "GroupLink fromMap : A property in the map is not valid.";

	private final Long id;

	/**
	 * Channel ids are kept once each, in the order they were added.
	 */
	private final Collection<Long> inputChannelIds = new LinkedHashSet<Long>();

	private final Collection<Long> outputChannelIds = new LinkedHashSet<Long>();

	private final Collection<Link> links = new ArrayList<Link>();

	private LinkState state;

	/**
	 * An empty group link, to be filled by {@link #fromMap(Map)}.
	 * 
	 * @param id
	 *            the id as a decimal string; null or a string that is not a number gives a new id
	 */
	public GroupLink(String id) {
		this.id = parseId(id);
	}

	/**
	 * @param id
	 *            the id as a decimal string; null gives a new id
	 * @param inputChannelIds
	 *            the input channel ids; copied, may be null
	 * @param outputChannelIds
	 *            the output channel ids; copied, may be null
	 */
	public GroupLink(String id, Collection<Long> inputChannelIds, Collection<Long> outputChannelIds) {
		this(id);
		if (inputChannelIds != null) {
			this.inputChannelIds.addAll(inputChannelIds);
		}
		if (outputChannelIds != null) {
			this.outputChannelIds.addAll(outputChannelIds);
		}
	}

	private static Long parseId(String id) {
		if (id != null) {
			try {
				return Long.valueOf(id.trim());
			} catch (NumberFormatException e) {
				// falls back to a new id
			}
		}
		// A new id is the high 64 bits of a random UUID, kept positive.
		return Long.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the live collection of input channel ids
	 */
	public Collection<Long> getInputChannelIds() {
		return inputChannelIds;
	}

	/**
	 * @return the first input channel id, the transmitter of the group link; null when there is
	 *         none
	 */
	public Long getInputChannelId() {
		for (Long inputChannelId : inputChannelIds) {
			return inputChannelId;
		}
		return null;
	}

	/**
	 * @return the live collection of output channel ids
	 */
	public Collection<Long> getOutputChannelIds() {
		return outputChannelIds;
	}

	/**
	 * @return a new collection of the input then output channel ids
	 */
	public Collection<Long> getAllChannelIds() {
		Collection<Long> allChannelIds = new LinkedHashSet<Long>(inputChannelIds);
		allChannelIds.addAll(outputChannelIds);
		return allChannelIds;
	}

	/**
	 * @return the live collection of links
	 */
	public Collection<Link> getLinks() {
		return links;
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	/**
	 * The id is not written: it is the node name. Channel ids are stored in maps keyed by the id as
	 * a decimal string, links in a map keyed by the link id.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put(INPUT_CHANNEL_IDS, idsToMap(inputChannelIds));
		attributesMap.put(OUTPUT_CHANNEL_IDS, idsToMap(outputChannelIds));
		if (state != null) {
			attributesMap.put(STATE, state.name());
		}
		Map<String, Object> linksMap = new HashMap<String, Object>();
		for (Link link : links) {
			linksMap.put(String.valueOf(link.getId()), link.toMap());
		}
		attributesMap.put(LINKS, linksMap);
		return attributesMap;
	}

	/**
	 * Replaces the channel ids, the state and the links with those of the map; the id is kept.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null || !(properties.get(INPUT_CHANNEL_IDS) instanceof Map)
				|| !(properties.get(OUTPUT_CHANNEL_IDS) instanceof Map)) {
			throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
		}
		Collection<Long> inputs = idsFromMap((Map<String, Object>) properties.get(INPUT_CHANNEL_IDS));
		Collection<Long> outputs = idsFromMap((Map<String, Object>) properties.get(OUTPUT_CHANNEL_IDS));
		LinkState linkState = null;
		Collection<Link> readLinks = new ArrayList<Link>();
		try {
			Object stateName = properties.get(STATE);
			if (stateName != null) {
				linkState = LinkState.valueOf(stateName.toString());
			}
			Object linksMap = properties.get(LINKS);
			if (linksMap instanceof Map) {
				for (Object linkProperties : ((Map<String, Object>) linksMap).values()) {
					readLinks.add(Link.fromMap((Map<String, Object>) linkProperties));
				}
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
		}
		inputChannelIds.clear();
		inputChannelIds.addAll(inputs);
		outputChannelIds.clear();
		outputChannelIds.addAll(outputs);
		state = linkState;
		links.clear();
		links.addAll(readLinks);
	}

	private static Map<String, Object> idsToMap(Collection<Long> ids) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Long channelId : ids) {
			map.put(String.valueOf(channelId), channelId);
		}
		return map;
	}

	private static Collection<Long> idsFromMap(Map<String, Object> map) throws PersistenceException {
		Collection<Long> ids = new LinkedHashSet<Long>();
		try {
			for (String key : map.keySet()) {
				ids.add(Long.valueOf(key));
			}
		} catch (NumberFormatException e) {
			throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
		}
		return ids;
	}

	public String getConfigurable() {
		return CONFIGURABLE;
	}

	/**
	 * @return the id as a decimal string
	 */
	public String getNodeName() {
		return String.valueOf(id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GroupLink)) {
			return false;
		}
		return Objects.equals(id, ((GroupLink) obj).id);
	}

	@Override
	public String toString() {
		return "GroupLink [id=" + id + ", inputs=" + inputChannelIds + ", outputs=" + outputChannelIds + ", state="
				+ state + ", links=" + links + "]";
	}
}

package com.welvera.easy.link;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A link from one input datapoint to one output datapoint: each side is kept as a map of channel
 * id to datapoint id, with the group address the datapoint uses for this link. Identity rests on
 * the id alone.
 */
public class Link {

	private static final String ID = "id";
	private static final String INPUTS_CHANNEL_DATAPOINT = "inputsChannelDatapoint";
	private static final String OUTPUTS_CHANNEL_DATAPOINT = "outputsChannelDatapoint";
	private static final String STATE = "state";
	private static final String INPUT_GROUP_ADDRESS = "inputGroupAddress";
	private static final String OUTPUT_GROUP_ADDRESS = "outputGroupAddress";
	private static final String ADDRESS = "address";
	private static final String TYPE = "type";
	private static final String SERIAL_NUMBER = "serialNumber";

	private Long id;

	private final Map<Long, Long> inputsChannelDatapoint = new HashMap<Long, Long>();

	private final Map<Long, Long> outputsChannelDatapoint = new HashMap<Long, Long>();

	private LinkState state;

	private GroupAddress inputGroupAddress;

	private GroupAddress outputGroupAddress;

	/**
	 * An empty link in the OK state, for a link built from addresses already on the bus: the
	 * caller fills its datapoint maps and addresses.
	 */
	public Link() {
		this(null, null, null, LinkState.OK, null, null);
	}

	/**
	 * @param id
	 *            the id, null for a new id
	 * @param inputsChannelDatapoint
	 *            the input channel id to input datapoint id; copied, may be null
	 * @param outputsChannelDatapoint
	 *            the output channel id to output datapoint id; copied, may be null
	 * @param state
	 *            the state
	 * @param inputGroupAddress
	 *            the group address of the input datapoint
	 * @param outputGroupAddress
	 *            the group address of the output datapoint
	 */
	public Link(Long id, Map<Long, Long> inputsChannelDatapoint, Map<Long, Long> outputsChannelDatapoint,
			LinkState state, GroupAddress inputGroupAddress, GroupAddress outputGroupAddress) {
		// A new id is the high 64 bits of a random UUID, kept positive.
		this.id = id != null ? id : Long.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		if (inputsChannelDatapoint != null) {
			this.inputsChannelDatapoint.putAll(inputsChannelDatapoint);
		}
		if (outputsChannelDatapoint != null) {
			this.outputsChannelDatapoint.putAll(outputsChannelDatapoint);
		}
		this.state = state;
		this.inputGroupAddress = inputGroupAddress;
		this.outputGroupAddress = outputGroupAddress;
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the live map of input channel id to input datapoint id
	 */
	public Map<Long, Long> getInputsChannelDatapoint() {
		return inputsChannelDatapoint;
	}

	/**
	 * @return the live map of output channel id to output datapoint id
	 */
	public Map<Long, Long> getOutputsChannelDatapoint() {
		return outputsChannelDatapoint;
	}

	/**
	 * @return a new map holding the entries of both sides
	 */
	public Map<Long, Long> getAllDatapoints() {
		Map<Long, Long> allDatapoints = new HashMap<Long, Long>(inputsChannelDatapoint);
		allDatapoints.putAll(outputsChannelDatapoint);
		return allDatapoints;
	}

	/**
	 * @return the input channel id, null when the input side is empty
	 */
	public Long getInputChannelId() {
		return first(inputsChannelDatapoint.keySet());
	}

	/**
	 * @return the input datapoint id, null when the input side is empty
	 */
	public Long getInputDatapointId() {
		return first(inputsChannelDatapoint.values());
	}

	/**
	 * @return the output channel id, null when the output side is empty
	 */
	public Long getOutputChannelId() {
		return first(outputsChannelDatapoint.keySet());
	}

	/**
	 * @return the output datapoint id, null when the output side is empty
	 */
	public Long getOutputDatapointId() {
		return first(outputsChannelDatapoint.values());
	}

	private static Long first(Iterable<Long> ids) {
		for (Long id : ids) {
			return id;
		}
		return null;
	}

	/**
	 * @return the key of the couple of datapoints, "input datapoint id-output datapoint id"
	 */
	public String getCoupleKey() {
		return getInputDatapointId() + "-" + getOutputDatapointId();
	}

	public LinkState getState() {
		return state;
	}

	public void setState(LinkState state) {
		this.state = state;
	}

	public GroupAddress getInputGroupAddress() {
		return inputGroupAddress;
	}

	public void setInputGroupAddress(GroupAddress inputGroupAddress) {
		this.inputGroupAddress = inputGroupAddress;
	}

	public GroupAddress getOutputGroupAddress() {
		return outputGroupAddress;
	}

	public void setOutputGroupAddress(GroupAddress outputGroupAddress) {
		this.outputGroupAddress = outputGroupAddress;
	}

	/**
	 * The properties of the link as its group link stores them. The datapoint maps are keyed by
	 * the channel id as a decimal string, and the addresses are stored as GroupAddress maps them.
	 */
	Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put(ID, id);
		attributesMap.put(INPUTS_CHANNEL_DATAPOINT, toStringKeys(inputsChannelDatapoint));
		attributesMap.put(OUTPUTS_CHANNEL_DATAPOINT, toStringKeys(outputsChannelDatapoint));
		if (state != null) {
			attributesMap.put(STATE, state.name());
		}
		if (inputGroupAddress != null) {
			attributesMap.put(INPUT_GROUP_ADDRESS, inputGroupAddress.toMap(inputGroupAddress));
		}
		if (outputGroupAddress != null) {
			attributesMap.put(OUTPUT_GROUP_ADDRESS, outputGroupAddress.toMap(outputGroupAddress));
		}
		return attributesMap;
	}

	/**
	 * Builds a link from the properties written by {@link #toMap()}.
	 * 
	 * @throws PersistenceException
	 *             when the id or a datapoint map is missing or unreadable
	 */
	@SuppressWarnings("unchecked")
	static Link fromMap(Map<String, Object> properties) throws PersistenceException {
		try {
			Long id = toLong(properties.get(ID));
			Object inputs = properties.get(INPUTS_CHANNEL_DATAPOINT);
			Object outputs = properties.get(OUTPUTS_CHANNEL_DATAPOINT);
			if (id == null || !(inputs instanceof Map) || !(outputs instanceof Map)) {
				throw new PersistenceException("Link fromMap : A property in the map is not valid.");
			}
			Object stateName = properties.get(STATE);
			LinkState linkState = stateName == null ? null : LinkState.valueOf(stateName.toString());
			return new Link(id, toLongKeys((Map<String, Object>) inputs), toLongKeys((Map<String, Object>) outputs),
					linkState, toGroupAddress(properties.get(INPUT_GROUP_ADDRESS)),
					toGroupAddress(properties.get(OUTPUT_GROUP_ADDRESS)));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new PersistenceException("Link fromMap : A property in the map is not valid.");
		}
	}

	private static Map<String, Object> toStringKeys(Map<Long, Long> channelDatapoint) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<Long, Long> entry : channelDatapoint.entrySet()) {
			map.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return map;
	}

	private static Map<Long, Long> toLongKeys(Map<String, Object> map) {
		Map<Long, Long> channelDatapoint = new HashMap<Long, Long>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			channelDatapoint.put(Long.valueOf(entry.getKey()), toLong(entry.getValue()));
		}
		return channelDatapoint;
	}

	static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			return Long.valueOf((String) value);
		}
		return null;
	}

	/**
	 * Rebuilds an address from the map GroupAddress.toMap wrote: an entry with a serial number
	 * gives an ExtendedGroupAddress, as in DataPoint.
	 */
	@SuppressWarnings("unchecked")
	private static GroupAddress toGroupAddress(Object value) {
		if (!(value instanceof Map)) {
			return null;
		}
		Map<String, Object> properties = (Map<String, Object>) value;
		Long address = toLong(properties.get(ADDRESS));
		if (address == null) {
			return null;
		}
		GroupAddress groupAddress;
		Object serialNumber = properties.get(SERIAL_NUMBER);
		if (serialNumber != null) {
			SerialNumber sn = new PropertiesProcessor().process(SerialNumber.class, serialNumber);
			groupAddress = new ExtendedGroupAddress(address.intValue(), sn);
		} else {
			groupAddress = new GroupAddress(address.intValue());
		}
		Object type = properties.get(TYPE);
		groupAddress.setType(type == null ? TypeGroupAddress.LINK : TypeGroupAddress.valueOf(type.toString()));
		return groupAddress;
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
		if (!(obj instanceof Link)) {
			return false;
		}
		return Objects.equals(id, ((Link) obj).id);
	}

	@Override
	public String toString() {
		return "Link [id=" + id + ", inputs=" + inputsChannelDatapoint + ", outputs=" + outputsChannelDatapoint
				+ ", state=" + state + ", inputGroupAddress=" + inputGroupAddress + ", outputGroupAddress="
				+ outputGroupAddress + "]";
	}
}

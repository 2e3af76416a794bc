/*
 * Holds one relearning record (its discovery state, last relearning date, progress counters and
 * failed step) and converts it to and from a flat property map for persistence. toMap writes the
 * id, Long epoch millis, counters and enum strings. fromMap reads the same keys back and rebuilds
 * the RelearningProgressInfo objects. getConfigurable and getNodeName tie the record to the
 * Relearning configurable and name its node after the id.
 */
package com.welvera.easy.relearning;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class MappableRelearningImpl implements MappableRelearning {

	private static final long serialVersionUID = -4076807963096245271L;

	/**
	 * toMap and fromMap share these map keys, so renaming one makes maps that are already stored
	 * unreadable for that field.
	 */
	private static final String RELEARNING_ID = "Id";
	private static final String RELEARNED_PRODUCTS_COUNT = "RelearnedProductsCount";
	private static final String RELEARNING_STEP = "RelearningStep";
	private static final String SCANNED_PRODUCTS_COUNT = "ScannedProductsCount";
	private static final String TOTAL_RELEARNED_PRODUCTS = "TotalRelearnedProducts";
	private static final String TOTAL_SCANNED_PRODUCTS = "TotalScannedProducts";
	private static final String RELEARNED_PRODUCTS_TP_COUNT = "RelearnedProductsTpCount";
	private static final String NEW_INPUTS_RELEARNED = "NewInputsRelearned";
	private static final String NEW_OUTPUTS_RELEARNED = "NewOutputsRelearned";
	private static final String RELEARNING_DATE = "RelearningDate";
	private static final String RELEARNING_STATE = "RelearningState";
	private static final String RELEARNING_FAILED_STEP = "RelearningFailedState";

	/**
	 * A new record gets a random id from the high 64 bits of a UUID; fromMap overwrites it when
	 * the map carries an id.
	 */
	private Long id = UUID.randomUUID().getMostSignificantBits();
	private DateTime lastRelearningDate;
	private DiscoveryState state;
	private RelearningProgressInfo relearningProgressInfo;
	private RelearningProgressInfo relearningFailedInfo;

	public Long getId() {
		return id;
	}

	@Override
	public DateTime getLastRelearningDate() {
		return lastRelearningDate;
	}

	@Override
	public void setLastRelearningDate(DateTime lastRelearningDate) {
		this.lastRelearningDate = lastRelearningDate;
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}

	@Override
	public void setState(DiscoveryState state) {
		this.state = state;
	}

	@Override
	public RelearningProgressInfo getRelearningProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	public void setRelearningProgressInfo(RelearningProgressInfo relearningProgressInfo) {
		this.relearningProgressInfo = relearningProgressInfo;
	}

	@Override
	public Map<String, Object> toMap() {

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(RELEARNING_ID, id);
		// The date is stored as epoch millis, and null date or state is written as a null value
		// rather than left out.
		properties.put(RELEARNING_DATE, lastRelearningDate == null ? null : lastRelearningDate.getMillis());
		properties.put(RELEARNING_STATE, state == null ? null : state.toString());

		// Progress counters are written only when progress exists, and its step must then be
		// non-null because toString is called on it; fromMap rebuilds the whole block based on
		// that step key.
		if (relearningProgressInfo != null) {
			properties.put(RELEARNED_PRODUCTS_COUNT, relearningProgressInfo.getRelearnedProductsCount());
			properties.put(RELEARNING_STEP, relearningProgressInfo.getRelearningStep().toString());
			properties.put(SCANNED_PRODUCTS_COUNT, relearningProgressInfo.getScannedProductsCount());
			properties.put(TOTAL_RELEARNED_PRODUCTS, relearningProgressInfo.getTotalRelearnedProducts());
			properties.put(TOTAL_SCANNED_PRODUCTS, relearningProgressInfo.getTotalScannedProducts());
			properties.put(RELEARNED_PRODUCTS_TP_COUNT, relearningProgressInfo.getRelearnedProductsTpCount());
			properties.put(NEW_INPUTS_RELEARNED, relearningProgressInfo.getNewInputsRelearned());
			properties.put(NEW_OUTPUTS_RELEARNED, relearningProgressInfo.getNewOutputsRelearned());
		}
		
		// Only the step of the failed info is persisted, so any counters it holds are lost on a
		// round trip.
		if (relearningFailedInfo != null) {
			properties.put(RELEARNING_FAILED_STEP, relearningFailedInfo.getRelearningStep().toString());
		}

		return properties;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {

		// A null map leaves every field unchanged, and each key is applied only when present, so
		// absent keys keep the current values.
		if (properties != null) {
			
			if (properties.get(RELEARNING_ID) != null) {
				this.id = (Long) properties.get(RELEARNING_ID);
			}
			
			if(properties.get(RELEARNING_DATE) != null){
				// The stored value goes to DateTime's Object constructor, which accepts the Long
				// millis that toMap writes.
				lastRelearningDate = new DateTime(properties.get(RELEARNING_DATE));
			}
			
			if(properties.get(RELEARNING_STATE) != null){
				// valueOf needs the exact constant name, so the state round-trips only while
				// DiscoveryState.toString returns that name.
				state = DiscoveryState.valueOf((String) properties.get(RELEARNING_STATE));
			}
			if (properties.get(RELEARNING_STEP) != null) {
				relearningProgressInfo = new RelearningProgressInfo();
				relearningProgressInfo.setRelearningStep(RelearningStepEnum.valueOf((String) properties.get(RELEARNING_STEP)));
				// Missing counters default to 0 through getInteger: a map with only RelearningStep
				// and ScannedProductsCount 3 gives a scanned count of 3 and every other counter 0.
				relearningProgressInfo.setTotalScannedProducts(getInteger(properties, TOTAL_SCANNED_PRODUCTS));
				relearningProgressInfo.setScannedProductsCount(getInteger(properties, SCANNED_PRODUCTS_COUNT));
				relearningProgressInfo.setTotalRelearnedProducts(getInteger(properties, TOTAL_RELEARNED_PRODUCTS));
				relearningProgressInfo.setRelearnedProductsCount(getInteger(properties, RELEARNED_PRODUCTS_COUNT));
				relearningProgressInfo.setRelearnedProductsTpCount(getInteger(properties, RELEARNED_PRODUCTS_TP_COUNT));
				relearningProgressInfo.setNewInputsRelearned(getInteger(properties, NEW_INPUTS_RELEARNED));
				relearningProgressInfo.setNewOutputsRelearned(getInteger(properties, NEW_OUTPUTS_RELEARNED));
			}
			if (properties.get(RELEARNING_FAILED_STEP) != null) {
				relearningFailedInfo = new RelearningProgressInfo(); 
				relearningFailedInfo.setRelearningStep(RelearningStepEnum.valueOf((String) properties.get(RELEARNING_FAILED_STEP)));
			}
		}
	}

	private Integer getInteger(Map<String, Object> properties, String propertyName) {
		// The cast requires Integer values, so a Long stored under one of these keys throws
		// ClassCastException.
		return properties.get(propertyName) == null ? 0 : (Integer) properties.get(propertyName);
	}

	/**
	 * Returns the type name that RelearningConfigurable registers under, which links stored
	 * records to that configurable.
	 */
	public String getConfigurable() {
		return RelearningConfigurable.RELEARNING_CONFIGURABLE;
	}

	/**
	 * The node name is the id in decimal, and ids can be negative: id -42 gives "-42".
	 */
	public String getNodeName() {
		return String.valueOf(id);
	}

	@Override
	public RelearningProgressInfo getRelearningFailedInfo() {
		return relearningFailedInfo;
	}

	@Override
	public void setRelearningFailedInfo(RelearningProgressInfo relearningFailedInfo) {
		this.relearningFailedInfo = relearningFailedInfo;
	}

}

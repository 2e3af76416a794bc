/*
 * Persistable view of a relearning record, stored as a property map through MappableEntity. It
 * exposes the progress info, the last relearning date, the discovery state and the failed-step
 * info; the implementation persists only the step of the failed info.
 */
package com.welvera.easy.relearning;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;

import org.joda.time.DateTime;

public interface MappableRelearning extends MappableEntity {

	RelearningProgressInfo getRelearningProgressInfo();

	void setRelearningProgressInfo(RelearningProgressInfo relearningProgressInfo);

	DateTime getLastRelearningDate();

	void setLastRelearningDate(DateTime lastRelearningDate);

	DiscoveryState getState();

	void setState(DiscoveryState state);

	RelearningProgressInfo getRelearningFailedInfo();

	void setRelearningFailedInfo(RelearningProgressInfo relearningFailedInfo);
}

/*
 * Turns a filter map into installation predicates and passes them, with the installations, to the
 * inherited filter of AbstractResourceFilter. Only the key "Name" makes a predicate. Other keys
 * are logged and ignored, and a null map makes no predicate at all.
 */
package com.welvera.knxng.services.installation.filter;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters installations. Supported key: "Name", the installations of that name.
 */
public class ResourceFilterInstallation extends AbstractResourceFilter<Installation> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public Collection<Installation> filter(Collection<Installation> installations, Map<String, Object> filter) {
		List<Predicate<Installation>> predicates = new ArrayList<Predicate<Installation>>();
		if (filter != null) {
			for (Map.Entry<String, Object> entry : filter.entrySet()) {
				if ("Name".equals(entry.getKey())) {
					// The value is copied into a final local so the anonymous predicate can
					// capture this entry's value.
					final Object name = entry.getValue();
					predicates.add(new Predicate<Installation>() {
						@Override
						public boolean apply(Installation installation) {
							// Names must match exactly. A null filter value or a null installation
							// makes the predicate false, so {"Name": null} matches no
							// installation.
							return installation != null && name != null && name.equals(installation.getName());
						}
					});
				} else {
					logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterInstallation", entry.getKey());
				}
			}
		}
		// The parent filter decides how several predicates combine and what an empty predicate
		// list returns.
		return super.filter(installations, predicates);
	}
}

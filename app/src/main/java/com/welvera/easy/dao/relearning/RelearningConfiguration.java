package com.welvera.easy.dao.relearning;

import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.osgi.fw.utils.configtree.Configuration;

import java.util.List;

/**
 * Persists the relearning record under the configurable "Relearning".
 */
public interface RelearningConfiguration extends Configuration<MappableRelearning> {

	/**
	 * @return every relearning record stored, read afresh from persistence
	 */
	List<MappableRelearning> getAll();
}

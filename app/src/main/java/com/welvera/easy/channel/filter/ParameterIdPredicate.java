/*
 * Accepts a parameter whose id appears in the given list; an empty list accepts nothing.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.Parameter;

import java.util.List;

public class ParameterIdPredicate implements Predicate<Parameter> {

	private List<Long> ids;

	public ParameterIdPredicate(List<Long> ids) {
		this.ids = ids;
	}

	@Override
	public boolean apply(Parameter input) {
		return ids.contains(input.getId());
	}

}

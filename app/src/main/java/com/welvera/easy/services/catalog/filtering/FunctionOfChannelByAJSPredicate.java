package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.FunctionOfChannel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.FunctionOfChannel FunctionOfChannels} as a
 * function of the AJS values allowed for them.
 *
 */
public class FunctionOfChannelByAJSPredicate implements Predicate<FunctionOfChannel> {

  private Collection<Integer> ajsValues;

  /**
   * {@link FunctionOfChannel} predicate by AJS.
   * 
   * @param ajsValues List of valid AJS values.
   * 
   * @see FunctionOfChannel#getAJS()
   */
  public FunctionOfChannelByAJSPredicate(Collection<Integer> ajsValues) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.ajsValues = new ArrayList<Integer>(ajsValues);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final FunctionOfChannel input) {
    // Integer equality: a function without AJS matches only a null entry.
    return this.ajsValues.contains(input.getAJS());
  }

}

package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.FunctionOfChannel FunctionOfChannels} as a
 * function of the user functions that they offer.
 *
 */
public class FunctionOfChannelByUserFunctionIdPredicate implements Predicate<FunctionOfChannel> {

  private Collection<Integer> userFunctionIds;

  /**
   * {@link FunctionOfChannel} predicate by user function identifier.
   * 
   * @param userFunctionIds List of valid user function identifiers.
   * 
   * @see UserFunctionOfChannel#getId()
   */
  public FunctionOfChannelByUserFunctionIdPredicate(Collection<Integer> userFunctionIds) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.userFunctionIds = new ArrayList<Integer>(userFunctionIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final FunctionOfChannel input) {
    // A function without user functions is never accepted; one offering any of the ids is.
    if (input.getUserFunctions() == null) {
      return false;
    }
    for (UserFunctionOfChannel userFunction : input.getUserFunctions().getUserFunction()) {
      if (this.userFunctionIds.contains(userFunction.getId())) {
        return true;
      }
    }
    return false;
  }

}

package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.UserFunction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.UserFunction UserFunctions} as a function of
 * the identifiers allowed for them.
 * 
 * @see UserFunctionByCategoryIdPredicate
 *
 */
public class UserFunctionByIdPredicate implements Predicate<UserFunction> {

  private Collection<Integer> ids;

  /**
   * {@link UserFunction} predicate by identifier.
   * 
   * @param ids List of valid user function identifiers.
   * 
   * @see UserFunction#getId()
   */
  public UserFunctionByIdPredicate(Collection<Integer> ids) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.ids = new ArrayList<Integer>(ids);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final UserFunction input) {
    // A linear search using Integer equality, so duplicates are harmless.
    if (this.ids.contains(input.getId())) {
//      If the input belongs to the requested list of identifiers
      return true;
    }
    return false;
  }

}

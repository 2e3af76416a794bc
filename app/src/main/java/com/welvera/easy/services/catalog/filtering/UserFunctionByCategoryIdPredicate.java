package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.UserFunction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.UserFunction UserFunctions} as a function
 * of the identifiers allowed for their categories.
 * 
 * @see UserFunctionByIdPredicate
 *
 */
public class UserFunctionByCategoryIdPredicate implements Predicate<UserFunction> {

  private Collection<Integer> categoryIds;

  /**
   * {@link UserFunction} predicate by category identifier.
   * 
   * @param categoryIds List of valid category identifiers.
   * 
   * @see UserFunction#getCategoryid()
   */
  public UserFunctionByCategoryIdPredicate(Collection<Integer> categoryIds) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.categoryIds = new ArrayList<Integer>(categoryIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final UserFunction input) {
    // A linear search using Integer equality, so duplicate ids in the list do no harm.
    if (this.categoryIds.contains(input.getCategoryid())) {
//      If the input belongs to the requested list of categories
      return true;
    }
    return false;
  }

}

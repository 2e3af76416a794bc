package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ParameterCatalog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.ParameterCatalog ParameterCatalogs} as a
 * function of the names allowed for them.
 *
 */
public class ParameterCatalogByNamePredicate implements Predicate<ParameterCatalog> {

  private Collection<String> names;

  /**
   * {@link ParameterCatalog} predicate by name.
   * 
   * @param names List of valid parameter type names.
   * 
   * @see ParameterCatalog#getName()
   */
  public ParameterCatalogByNamePredicate(Collection<String> names) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.names = new ArrayList<String>(names);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final ParameterCatalog input) {
    // Exact, case-sensitive match on the name.
    return this.names.contains(input.getName());
  }

}

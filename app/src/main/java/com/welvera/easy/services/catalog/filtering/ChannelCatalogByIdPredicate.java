package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ChannelCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Predicate that filters {@link com.welvera.easy.services.catalog.ChannelCatalog ChannelCatalogs} as a function
 * of the channel catalog references allowed for them.
 *
 */
public class ChannelCatalogByIdPredicate implements Predicate<ChannelCatalog> {

  private Collection<byte[]> channelTypes;

  /**
   * {@link ChannelCatalog} predicate by channel type.
   * 
   * @param channelTypes List of valid channel catalog references (6 bytes each).
   * 
   * @see ChannelCatalog#getChannelType()
   */
  public ChannelCatalogByIdPredicate(Collection<byte[]> channelTypes) {
    // Copied, so later changes to the caller's collection have no effect. A null collection throws
    // here.
    this.channelTypes = new ArrayList<byte[]>(channelTypes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean apply(final ChannelCatalog input) {
    // Arrays are compared by content; a null entry matches no channel type.
    for (byte[] channelType : this.channelTypes) {
      if (channelType != null && Arrays.equals(channelType, input.getChannelType())) {
        return true;
      }
    }
    return false;
  }

}

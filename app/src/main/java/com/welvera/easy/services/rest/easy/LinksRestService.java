/*
 * Declares reads of group links, either as a list filtered by ids or as one link.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.rest.easy.dto.GroupLinkDTO;

import java.util.List;

public interface LinksRestService {

  /**
   * 
   * @return http://endpoint/v1/easy/links
   */
  public List<GroupLinkDTO> getGroupLinks(List<Long> ids);

  public GroupLinkDTO getGroupLink(Long id);

}

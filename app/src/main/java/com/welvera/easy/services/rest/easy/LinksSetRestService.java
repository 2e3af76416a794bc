/*
 * Declares a bulk submission of group links that returns a list of GroupLinkDTO.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.rest.easy.dto.GroupLinkDTO;

import java.util.List;

public interface LinksSetRestService {

  public List<GroupLinkDTO> postGroupLinkSet(List<GroupLinkDTO> groupLinks) throws GroupLinkException;

}

/*
 * Accepts a JSON list of group links over POST, converts it to domain objects and hands it to the
 * link manager for update. The manager is injected by Declarative Services through the bind and
 * unbind methods.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.rest.easy.dto.GroupLinkDTO;
import com.welvera.easy.rest.easy.mapper.GroupLinkMapper;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.rest.easy.LinksSetRestService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/linksset")
@Component
@Service
@Property(name = "Publish", value = "true")
public class LinksSetRestServiceImpl implements LinksSetRestService {

	@Reference
	LinkManager linkManager;

	private final GroupLinkMapper groupLinkMapper = new GroupLinkMapper();

	@Override
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<GroupLinkDTO> postGroupLinkSet(final List<GroupLinkDTO> linkSetDTOs) throws GroupLinkException {
		// A null or empty body is rejected before the manager is touched, with error code
		// GROUPLINK_NOT_ADDED.
		if (CollectionUtils.isNullOrEmpty(linkSetDTOs)) {
			throw new GroupLinkException("Links set is empty. No link to create.",
					GroupLinkExceptionCode.GROUPLINK_NOT_ADDED);
		}

		linkManager.updateGroupLinks(groupLinkMapper.groupLinkDTOsToGroupLinks(linkSetDTOs));

		// The response is the request list itself, not anything read back from the manager after
		// the update.
		return linkSetDTOs;
	}

	// Services binding
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager manager) {
		// Same identity check as the other components: an unbind for an instance that is no longer
		// held leaves the current reference alone.
		if (linkManager == manager) {
			linkManager = null;
		}
	}
}

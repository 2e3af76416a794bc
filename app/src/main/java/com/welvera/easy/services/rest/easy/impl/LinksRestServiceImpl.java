/*
 * Serves group links as JSON over GET, either a filtered list or a single link by id. Both
 * endpoints go through one private helper that turns an optional id list into a DAO filter and
 * maps the GroupLink entities it finds to DTOs. The DAO and the link manager are injected by OSGi
 * Declarative Services through the bind and unbind methods, and only the DAO is read by the
 * request code.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.rest.easy.dto.GroupLinkDTO;
import com.welvera.easy.rest.easy.mapper.GroupLinkMapper;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.rest.easy.LinksRestService;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/links")
@Component
@Service
@Property(name = "Publish", value = "true")
public class LinksRestServiceImpl implements LinksRestService {

	@Reference
	LinkManager linkManager;

	@Reference
	GroupLinkDAO linkDao;

	private final GroupLinkMapper groupLinkMapper = new GroupLinkMapper();

	/**
	 * A null or empty id list leaves the filter null, so the DAO receives no id restriction; for
	 * ids [3, 8] the filter holds one entry under the GROUP_LINK_ID key, mapped to that list.
	 */
	private List<GroupLinkDTO> getGroupLinksDTO(List<Long> ids) {
		Map<String, Object> filter = null;
		if (ids != null && !ids.isEmpty()) {
			filter = new HashMap<String, Object>();
			filter.put(LinkConstants.GROUP_LINK_ID.getValue(), ids);
		}
		List<GroupLink> groupLinks = linkDao.find(filter);
		return groupLinkMapper.groupLinksToGroupLinkDTOs(groupLinks);
	}

	@Override
	@GET
	@ETagCache
	@Produces(MediaType.APPLICATION_JSON)
	public List<GroupLinkDTO> getGroupLinks(@QueryParam("id") List<Long> ids) {
		return getGroupLinksDTO(ids);
	}

	@Override
	@GET
	@ETagCache
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public GroupLinkDTO getGroupLink(@PathParam("id") Long id) {
		// Reuses the list helper with a one-element id list, so a filter is always built here;
		// when nothing matches, null is returned, which JAX-RS sends as 204 No Content.
		List<GroupLinkDTO> linkDTOs = getGroupLinksDTO(Arrays.asList(id));
		if (linkDTOs.isEmpty()) {
			return null;

		}
		return linkDTOs.get(0);
	}

	// bind/unbind methods for Declarative Services
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager manager) {
		// Clears the reference only when the departing service is the one held, so unbinding an
		// older instance after a newer one was bound keeps the newer one.
		if (linkManager == manager) {
			linkManager = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO dao) {
		if (linkDao == dao) {
			linkDao = null;
		}
	}
}

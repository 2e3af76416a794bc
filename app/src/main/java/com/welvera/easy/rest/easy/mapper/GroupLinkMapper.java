package com.welvera.easy.rest.easy.mapper;

import com.welvera.easy.link.GroupLink;
import com.welvera.easy.rest.easy.dto.GroupLinkDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps between GroupLink and GroupLinkDTO. Channel ids are strings in the DTO and Long in the
 * group link; the state is carried as its int value.
 */
public class GroupLinkMapper {

	public GroupLinkDTO groupLinkToGroupLinkDTO(GroupLink groupLink) {
		if (groupLink == null) {
			return null;
		}
		GroupLinkDTO groupLinkDTO = new GroupLinkDTO();
		groupLinkDTO.setId(groupLink.getId() == null ? null : String.valueOf(groupLink.getId()));
		groupLinkDTO.setInputChannels(idsToStrings(groupLink.getInputChannelIds()));
		groupLinkDTO.setOutputChannels(idsToStrings(groupLink.getOutputChannelIds()));
		groupLinkDTO.setLinkState(groupLink.getState() == null ? null : groupLink.getState().getIntValue());
		return groupLinkDTO;
	}

	public List<GroupLinkDTO> groupLinksToGroupLinkDTOs(Collection<GroupLink> groupLinks) {
		List<GroupLinkDTO> groupLinkDTOs = new ArrayList<GroupLinkDTO>();
		if (groupLinks != null) {
			for (GroupLink groupLink : groupLinks) {
				groupLinkDTOs.add(groupLinkToGroupLinkDTO(groupLink));
			}
		}
		return groupLinkDTOs;
	}

	/**
	 * The group link built has the id of the DTO (null for a new one) and its input and output
	 * channels; absent channel lists give empty ones.
	 */
	public GroupLink groupLinkDTOToGroupLink(GroupLinkDTO groupLinkDTO) {
		if (groupLinkDTO == null) {
			return null;
		}
		return new GroupLink(groupLinkDTO.getId(), stringsToIds(groupLinkDTO, true), stringsToIds(groupLinkDTO, false));
	}

	public List<GroupLink> groupLinkDTOsToGroupLinks(Collection<GroupLinkDTO> groupLinkDTOs) {
		List<GroupLink> groupLinks = new ArrayList<GroupLink>();
		if (groupLinkDTOs != null) {
			for (GroupLinkDTO groupLinkDTO : groupLinkDTOs) {
				if (groupLinkDTO != null) {
					groupLinks.add(groupLinkDTOToGroupLink(groupLinkDTO));
				}
			}
		}
		return groupLinks;
	}

	private List<String> idsToStrings(Collection<Long> ids) {
		List<String> result = new ArrayList<String>();
		if (ids != null) {
			for (Long id : ids) {
				result.add(String.valueOf(id));
			}
		}
		return result;
	}

	private List<Long> stringsToIds(GroupLinkDTO groupLinkDTO, boolean inputs) {
		List<Long> result = new ArrayList<Long>();
		List<String> ids;
		try {
			ids = inputs ? groupLinkDTO.getInputChannels() : groupLinkDTO.getOutputChannels();
		} catch (NullPointerException e) {
			// the list was absent from the JSON body
			return result;
		}
		for (String id : ids) {
			result.add(Long.valueOf(id));
		}
		return result;
	}
}

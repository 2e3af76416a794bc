/*
 * Reports the relearning state as JSON and exposes POST endpoints that start, cancel or finish
 * relearning or stop its scan, each delegating to the injected relearning manager. The read
 * endpoint copies the manager's info into a fresh DTO through the relearning mapper. The manager
 * is injected by Declarative Services through the bind and unbind methods.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.easy.rest.easy.dto.RelearningDTO;
import com.welvera.easy.rest.easy.mapper.RelearningMapper;
import com.welvera.easy.services.relearning.RelearningManager;
import com.welvera.easy.services.rest.easy.RelearningRestService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/easy/relearning")
@Component
@Service
@Property(name = "Publish", value = "true")
public class RelearningRestServiceImpl implements RelearningRestService {

	@Reference
	RelearningManager relearningManager;

	private final RelearningMapper relearningMapper = new RelearningMapper();

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public RelearningDTO getRelearning() {
		// A new DTO is returned even when the manager has no info, so callers get an object with
		// unset fields rather than null.
		RelearningDTO relearningDTO = new RelearningDTO();

		MappableRelearning mappableRelearning = relearningManager.getRelearningInfo();
		if (null != mappableRelearning) {
			relearningDTO.setState(relearningMapper.map(mappableRelearning.getState()));
			relearningDTO.setLastStartDate(relearningMapper.mapDate(mappableRelearning.getLastRelearningDate()));
			// The mapper writes the progress fields straight into the DTO instead of returning a
			// value.
			relearningMapper.mapProgressInfoIntoDTO(relearningDTO, mappableRelearning.getRelearningProgressInfo());
			// The failed step is set only when both the failed info and its step exist, and is
			// sent as the step's integer value; otherwise the field keeps its default.
			if (null != mappableRelearning.getRelearningFailedInfo()
					&& null != mappableRelearning.getRelearningFailedInfo().getRelearningStep()) {
				relearningDTO.setRelearningFailedStep(
						mappableRelearning.getRelearningFailedInfo().getRelearningStep().getIntValue());
			}
		}

		return relearningDTO;
	}

	@Override
	@POST
	@Path("/start")
	public void startRelearning() {
		relearningManager.startRelearning();
	}

	@Override
	@POST
	@Path("/cancel")
	public void stopRelearning() {
		// /cancel maps to stopRelearning, while /cancel/scan below maps to stopScanning, so the
		// two paths stop different things.
		relearningManager.stopRelearning();
	}

	@Override
	@POST
	@Path("/finish")
	public void finishRelearning() {
		relearningManager.finishRelearning();
	}

	@Override
	@POST
	@Path("/cancel/scan")
	public void stopScanning() {
		relearningManager.stopScanning();
	}

	// bind/unbind methods for Declarative Services
	protected void bindRelearningManager(RelearningManager relearningManager) {
		this.relearningManager = relearningManager;
	}

	protected void unbindRelearningManager(RelearningManager manager) {
		if (relearningManager == manager) {
			relearningManager = null;
		}
	}
}

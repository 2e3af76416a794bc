package com.welvera.easy.rest.easy.mapper;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.rest.easy.dto.RelearningDTO;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import org.joda.time.DateTime;

/**
 * Maps the relearning information to RelearningDTO.
 */
public class RelearningMapper {

	/**
	 * @return the int value of the state, the one of IDLE when there is none
	 */
	public int map(DiscoveryState state) {
		return state == null ? DiscoveryState.IDLE.getIntValue() : state.getIntValue();
	}

	public String mapDate(DateTime date) {
		return DateTimeMapper.asString(date);
	}

	/**
	 * Copies the step and the counters of the progress into the DTO; nothing when there is no
	 * progress.
	 */
	public void mapProgressInfoIntoDTO(RelearningDTO relearningDTO, RelearningProgressInfo progressInfo) {
		if (relearningDTO == null || progressInfo == null) {
			return;
		}
		relearningDTO.setRelearningStep(progressInfo.getRelearningStep() == null ? null : progressInfo
				.getRelearningStep().getIntValue());
		relearningDTO.setTotalScannedProducts(progressInfo.getTotalScannedProducts());
		relearningDTO.setScannedProductsCount(progressInfo.getScannedProductsCount());
		relearningDTO.setTotalRelearnedProducts(progressInfo.getTotalRelearnedProducts());
		relearningDTO.setRelearnedProductsCount(progressInfo.getRelearnedProductsCount());
		relearningDTO.setRelearnedProductsTpCount(progressInfo.getRelearnedProductsTpCount());
		relearningDTO.setNewInputsRelearned(progressInfo.getNewInputsRelearned());
		relearningDTO.setNewOutputsRelearned(progressInfo.getNewOutputsRelearned());
	}
}

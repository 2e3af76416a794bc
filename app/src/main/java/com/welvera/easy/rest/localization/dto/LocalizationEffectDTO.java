package com.welvera.easy.rest.localization.dto;

import java.io.Serializable;

/**
 * The localization effect (the int value of the effect) as the REST API shows it.
 */
public final class LocalizationEffectDTO implements Serializable {

	private static final long serialVersionUID = -2231497560834719628L;

	private Integer effect;

	public LocalizationEffectDTO() {
	}

	public LocalizationEffectDTO(Integer effect) {
		this.effect = effect;
	}

	public Integer getEffect() {
		return effect;
	}

	public void setEffect(Integer effect) {
		this.effect = effect;
	}
}

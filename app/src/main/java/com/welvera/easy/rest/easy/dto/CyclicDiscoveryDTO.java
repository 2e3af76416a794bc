package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The cyclic discovery as the REST API shows it: its period, whether it is enabled and the date it
 * last started. On update, a null period or enabled flag leaves the current value.
 */
public final class CyclicDiscoveryDTO implements Serializable
{
	private static final long serialVersionUID = 4102871520665734907L;

	private Long period;

	@SerializedName(value = "enabled")
	private Boolean enabled;

	@SerializedName(value = "laststartdate")
	private String lastStartDate;

	public CyclicDiscoveryDTO()
	{
	}

	public Long getPeriod()
	{
		return period;
	}

	public void setPeriod(Long period)
	{
		this.period = period;
	}

	public Boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(Boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getLastStartDate()
	{
		return lastStartDate;
	}

	public void setLastStartDate(String lastStartDate)
	{
		this.lastStartDate = lastStartDate;
	}
}

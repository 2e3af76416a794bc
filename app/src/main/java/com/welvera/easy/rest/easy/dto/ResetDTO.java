package com.welvera.easy.rest.easy.dto;

import java.io.Serializable;

/**
 * The state and type of the master reset running or last run.
 */
public final class ResetDTO implements Serializable
{
	private static final long serialVersionUID = -5412961300918745826L;

	private int state;

	private String type;

	public ResetDTO()
	{
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

/*
 * Carries an id plus input and output connection codes, stored as strings. Setters take integer
 * lists and convert them. Getters return fresh copies, or null while a list is unset.
 */
package com.welvera.easy.rest.easy.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionCodesListsDTO implements Serializable
{

	private String id;
	private List<String> inputscc;
	private List<String> outputscc;

	public String getUserFunctionId()
	{
		return id;
	}

	public void setUserFunctionId(String userFunctionId)
	{
		this.id = userFunctionId;
	}

	public List<String> getInputscc()
	{
		return inputscc == null ? null : new ArrayList<>(inputscc);
	}

	/**
	 * Replaces the whole list, so [3, 12] is stored as ["3", "12"]. A null list or a null element
	 * throws NullPointerException.
	 */
	public void setInputscc(List<Integer> newInputscc)
	{
		this.inputscc = new ArrayList<>();
		for (Integer input : newInputscc)
		{
			inputscc.add(input.toString());
		}
	}

	public List<String> getOutputscc()
	{
		return outputscc == null ? null : new ArrayList<>(outputscc);
	}

	public void setOutputscc(List<Integer> newOutputscc)
	{
		this.outputscc = new ArrayList<>();
		for (Integer output : newOutputscc)
		{
			outputscc.add(output.toString());
		}
	}
}

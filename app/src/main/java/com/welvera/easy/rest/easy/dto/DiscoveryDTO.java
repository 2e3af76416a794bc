/*
 * Holds the status of a discovery run as exchanged in JSON through Gson: start date, state, step,
 * and counters for products, inputs and outputs. Each field has a plain getter and setter with no
 * checks or conversion, so values pass through as received.
 */
package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class DiscoveryDTO implements Serializable
{

	private static final long serialVersionUID = -2634837565294611444L;

	/**
	 * Gson reads and writes this field under the lowercase key given here, not the field name. The
	 * same holds for every annotated field below, and keys are matched case-sensitively.
	 */
	@SerializedName(value = "laststartdate")
	private String lastStartDate;

	/**
	 * A primitive, so it reads 0 when the JSON omits it, whereas the Integer fields below stay
	 * null.
	 */
	private int state;

	/**
	 * No annotation, so the JSON key is the field name itself, step.
	 */
	private Integer step;

	@SerializedName(value = "productscount")
	private Integer productsCount;

	@SerializedName(value = "processedproductscount")
	private Integer processedProductsCount;

	@SerializedName(value = "newproductsrfdiscovered")
	private Integer newProductsRfDiscovered;

	@SerializedName(value = "newinputsdiscovered")
	private Integer newInputsDiscovered;

	@SerializedName(value = "newoutputsdiscovered")
	private Integer newOutputsDiscovered;

	// Default no-args constructor.
	public DiscoveryDTO()
	{
	}

	// Getters & setters.
	public String getLastStartDate()
	{
		return lastStartDate;
	}

	public void setLastStartDate(String lastStartDate)
	{
		this.lastStartDate = lastStartDate;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public Integer getStep()
	{
		return step;
	}

	public void setStep(Integer step)
	{
		this.step = step;
	}

	public Integer getProductsCount()
	{
		return productsCount;
	}

	public void setProductsCount(Integer productsCount)
	{
		this.productsCount = productsCount;
	}

	public Integer getProcessedProductsCount()
	{
		return processedProductsCount;
	}

	public void setProcessedProductsCount(Integer processedProductsCount)
	{
		this.processedProductsCount = processedProductsCount;
	}

	public Integer getNewProductsRfDiscovered()
	{
		return newProductsRfDiscovered;
	}

	public void setNewProductsRfDiscovered(Integer newProductsRfDiscovered)
	{
		this.newProductsRfDiscovered = newProductsRfDiscovered;
	}

	public Integer getNewInputsDiscovered()
	{
		return newInputsDiscovered;
	}

	public void setNewInputsDiscovered(Integer newInputsDiscovered)
	{
		this.newInputsDiscovered = newInputsDiscovered;
	}

	public Integer getNewOutputsDiscovered()
	{
		return newOutputsDiscovered;
	}

	public void setNewOutputsDiscovered(Integer newOutputsDiscovered)
	{
		this.newOutputsDiscovered = newOutputsDiscovered;
	}

}

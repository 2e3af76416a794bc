/*
 * Holds the status of a relearning run for JSON transfer through Gson: state, start date, current
 * step, failed step, and counters for scanned and relearned products and for new inputs and
 * outputs. Accessors store and return values unchanged, with no range checks between a count and
 * its matching total.
 */
package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class RelearningDTO implements Serializable
{
	/**
	 * Fixes the version id of the Java serialized form, so adding or changing fields does not by
	 * itself change the id.
	 */
	private static final long serialVersionUID = -2634837565294611444L;
	/**
	 * A primitive int, so it reads 0 when the JSON omits state. Every other numeric field is a
	 * boxed Integer that stays null when absent.
	 */
	private int state;

	@SerializedName(value = "laststartdate")
	private String lastStartDate;

	@SerializedName(value = "relearningstep")
	private Integer relearningStep;

	@SerializedName(value = "totalscannedproducts")
	private Integer totalScannedProducts;

	/**
	 * Stored independently of totalScannedProducts, so a value of 12 against a total of 10 is kept
	 * as is. The relearned count and total behave the same way.
	 */
	@SerializedName(value = "scannedproductscount")
	private Integer scannedProductsCount;

	@SerializedName(value = "totalrelearnedproducts")
	private Integer totalRelearnedProducts;

	@SerializedName(value = "relearnedproductscount")
	private Integer relearnedProductsCount;

	/**
	 * Kept separate from relearningStep, so the current step and the step that failed can differ
	 * within one object.
	 */
	@SerializedName(value = "relearningfailedstep")
	private Integer relearningFailedStep;

	/**
	 * These last three keys are camelCase rather than lowercase. Gson matches keys
	 * case-sensitively, so newinputsrelearned in the JSON would leave this field null.
	 */
	@SerializedName(value = "newInputsRelearned")
	private Integer newInputsRelearned;

	@SerializedName(value = "newOutputsRelearned")
	private Integer newOutputsRelearned;

	@SerializedName(value = "relearnedProductsTpCount")
	private Integer relearnedProductsTpCount;

	// Default no-args constructor.
	public RelearningDTO()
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

	public Integer getRelearningStep()
	{
		return relearningStep;
	}

	public void setRelearningStep(Integer relearningStep)
	{
		this.relearningStep = relearningStep;
	}

	public Integer getTotalScannedProducts()
	{
		return totalScannedProducts;
	}

	public void setTotalScannedProducts(Integer totalScannedProducts)
	{
		this.totalScannedProducts = totalScannedProducts;
	}

	public Integer getScannedProductsCount()
	{
		return scannedProductsCount;
	}

	public void setScannedProductsCount(Integer scannedProductsCount)
	{
		this.scannedProductsCount = scannedProductsCount;
	}

	public Integer getTotalRelearnedProducts()
	{
		return totalRelearnedProducts;
	}

	public void setTotalRelearnedProducts(Integer totalRelearnedProducts)
	{
		this.totalRelearnedProducts = totalRelearnedProducts;
	}

	public Integer getRelearnedProductsCount()
	{
		return relearnedProductsCount;
	}

	public void setRelearnedProductsCount(Integer relearnedProductsCount)
	{
		this.relearnedProductsCount = relearnedProductsCount;
	}

	public Integer getRelearningFailedStep()
	{
		return relearningFailedStep;
	}

	public void setRelearningFailedStep(Integer relearningFailedStep)
	{
		this.relearningFailedStep = relearningFailedStep;
	}

	public Integer getNewInputsRelearned()
	{
		return newInputsRelearned;
	}

	public void setNewInputsRelearned(Integer newInputsRelearned)
	{
		this.newInputsRelearned = newInputsRelearned;
	}

	public Integer getNewOutputsRelearned()
	{
		return newOutputsRelearned;
	}

	public void setNewOutputsRelearned(Integer newOutputsRelearned)
	{
		this.newOutputsRelearned = newOutputsRelearned;
	}

	public Integer getRelearnedProductsTpCount()
	{
		return relearnedProductsTpCount;
	}

	public void setRelearnedProductsTpCount(Integer relearnedProductsTpCount)
	{
		this.relearnedProductsTpCount = relearnedProductsTpCount;
	}

}

package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pairs a source and a target product id, exchanged in JSON under the lowercase keys given. The
 * ids are boxed Long, so each stays null until set or when the JSON omits it. No check ties the
 * source to the target.
 */
public class ProductsDuplicateDTO implements Serializable
{
	// The source Product ID
	@SerializedName(value = "productsourceid")
	private Long productSourceId;

	// The target Product ID
	@SerializedName(value = "producttargetid")
	private Long productTargetId;

	// Default constructor
	public ProductsDuplicateDTO()
	{
	}

	// Getters & Setters
	public Long getProductSourceId()
	{
		return productSourceId;
	}

	public void setProductSourceId(Long productSourceId)
	{
		this.productSourceId = productSourceId;
	}

	public Long getProductTargetId()
	{
		return productTargetId;
	}

	public void setProductTargetId(Long productTargetId)
	{
		this.productTargetId = productTargetId;
	}
}

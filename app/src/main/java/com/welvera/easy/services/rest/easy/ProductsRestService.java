/*
 * Declares REST operations on products. Reads return one product by id or a list, in a requested
 * language. Other operations update, reset, remove or restart a product, duplicate or replace
 * products as described by a ProductsDuplicateDTO, start relearning and downloads, and apply a
 * ParameterChannelDTO to a product through duplicateParameter. All but relearn,
 * downloadInstallation and downloadProduct declare ProductException.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;
import com.welvera.easy.rest.easy.dto.ProductDTO;
import com.welvera.easy.rest.easy.dto.ProductsDuplicateDTO;

import java.util.List;

public interface ProductsRestService {

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/products
	 */
	public List<ProductDTO> getProducts(String language, List<Long> ids)
			throws ProductException;

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/products/{id}
	 */
	public ProductDTO getProducts(String language, Long id)
			throws ProductException;

	public void updateProduct(Long productId, ProductDTO productDTO) throws ProductException;

	public void resetProduct(Long productId) throws ProductException;

	public void removeProduct(Long productId) throws ProductException;

	public void restartProduct(Long productId) throws ProductException;

	public void relearn();

	public void duplicate(ProductsDuplicateDTO productsDuplicateDTO) throws ProductException;

	public void replace(ProductsDuplicateDTO productsDuplicateDTO) throws ProductException;

	public void downloadInstallation();

	public void downloadProduct(Long id);

	/**
	 * uri: http://endpoint/v1/easy/products/{id}/duplicateparameter
	 */
	public void duplicateParameter(Long id, ParameterChannelDTO parameterDTO)
			throws ProductException;

}

package com.welvera.easy.services.product.utils;

/**
 * Implementation should just return a String to make sure that there are not more than one runnable with the same
 * content executed
 */
public abstract class AbstractExclusiveProductOperation {
	/**
	 * @return the exclusive key by which the runnable is identified for the execution. Default behaviour returns the class name.
	 */
	public String getExclusiveOperationKey() {
		// Every instance of the same class returns the same key, so by default two instances count
		// as the same operation. Override this to tell instances apart.
		return getClass().getName();
	}
}

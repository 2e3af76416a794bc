/*
 * Three group-address kinds with no attached data: LINK, SUPERVISION and AUTO_LINK.
 */
package com.welvera.easy.address;

public enum TypeGroupAddress {
	LINK, SUPERVISION, AUTO_LINK
}

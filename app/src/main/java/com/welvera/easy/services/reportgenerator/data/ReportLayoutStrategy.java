package com.welvera.easy.services.reportgenerator.data;

/**
 * How the lines of a view of the report are sorted and grouped: by location, by use (or user
 * function) or by commercial reference of the product.
 */
public enum ReportLayoutStrategy {
	TOPOLOGY, USAGE, REFERENCE;
}

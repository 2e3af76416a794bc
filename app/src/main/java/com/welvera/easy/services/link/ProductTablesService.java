package com.welvera.easy.services.link;

import com.welvera.easy.product.Product;

import java.util.Map;
import java.util.Set;

public interface ProductTablesService {

    /**
     * For a Set of products the result is keyed by Product. A single product gets its tables
     * directly.
     */
    public Map<Product, ProductTablesWithCounters> getProductTables(Set<Product> values);

    public ProductTablesWithCounters getProductTables(Product product);
}

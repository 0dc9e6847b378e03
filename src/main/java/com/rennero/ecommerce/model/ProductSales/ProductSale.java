package com.rennero.ecommerce.model.ProductSales;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One product sale of a ProductSalesGet reply; nothing reads its fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductSale {
}

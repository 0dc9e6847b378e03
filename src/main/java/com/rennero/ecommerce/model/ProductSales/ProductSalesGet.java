/*
 * Carries one page of product-sale results together with an error object and paging figures, as a
 * response body. The fields are public and also have getters and setters. None are computed or
 * checked against each other here, so count, totalRecords, currentPage, perPage and totalPages
 * agree only if whoever fills them keeps them in step.
 */
package com.rennero.ecommerce.model.ProductSales;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductSalesGet {

    /**
     * Starts as null rather than an empty list, so with NON_NULL the productSales key is absent
     * from the JSON until a list is set. An empty list that is set explicitly is still written.
     */
    public List<ProductSale> productSales = null;
    public Error error;
    public Integer count;
    public Integer totalRecords;
    public Integer currentPage;
    public Integer perPage;
    public Integer totalPages;

    public List<ProductSale> getProductSales() {
        return productSales;
    }

    public Error getError() {
        return error;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setProductSales(List<ProductSale> productSales) {
        this.productSales = productSales;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setTotalRecords(Integer totalRecords) {
        this.totalRecords = totalRecords;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }
}

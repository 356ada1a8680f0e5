/*
 * Holds the page position and totals of a paged result, read through getters only;
 * SearchPagination changes how the page is read.
 */
package com.lornetra.talriLia.providers.models;

public class Pagination {
    private int page;
    private int perPage;
    private int totalEntries;
    private int totalPages;

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public int getTotalPages() {
        return totalPages;
    }
}

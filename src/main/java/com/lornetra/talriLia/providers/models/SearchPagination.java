/*
 * getPage returns currentPage instead of the inherited page field, so getPage and getCurrentPage
 * agree; the other overrides delegate to Pagination unchanged.
 */
package com.lornetra.talriLia.providers.models;

public class SearchPagination extends Pagination {
    private int currentPage;

    @Override
    public int getPage() {
        return currentPage;
    }

    @Override
    public int getPerPage() {
        return super.getPerPage();
    }

    @Override
    public int getTotalEntries() {
        return super.getTotalEntries();
    }

    @Override
    public int getTotalPages() {
        return super.getTotalPages();
    }

    public int getCurrentPage() {
        return currentPage;
    }
}

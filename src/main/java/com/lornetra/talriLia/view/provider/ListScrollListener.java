/*
 * Tracks which provider rows the user has seen and requests the next page as the list nears its
 * end, using the activity's visible-range fields and LOAD_LOCK.
 */
package com.lornetra.talriLia.view.provider;

import android.widget.AbsListView;

import com.lornetra.talriLia.providers.models.Pagination;
import com.lornetra.talriLia.providers.models.Provider;

class ListScrollListener implements AbsListView.OnScrollListener{

    final ProviderList activity;

    ListScrollListener(ProviderList activity){
        this.activity = activity;
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Provider p;
        // Rows with an id of 0 or below, such as the -1 section headers, are not recorded; the set
        // keeps each id once.
        for (int i = activity.mFirstVisibleItemIndex; i < activity.mFirstVisibleItemIndex + activity.mVisibleItemCount; i++) {
            p = (Provider) activity.mListView.getItemAtPosition(i);
            if (p != null && p.getId() > 0) {
                activity.mItemsViewed.add(p.getId());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        activity.mFirstVisibleItemIndex = firstVisibleItem;
        activity.mVisibleItemCount = visibleItemCount;
        synchronized (ProviderList.LOAD_LOCK) {
            if (activity.mHasMoreResults
                    && !activity.mLoadingResults
                    && totalItemCount > 1
                    && firstVisibleItem + visibleItemCount >= totalItemCount - ((activity.mPerPage) * 0.3)
                    ) {
                activity.captureData(activity.mActionString, 0L, "load_additional");
                // Set under the lock so later scroll events skip this block until the page handler
                // clears it.
                activity.mLoadingResults = true;
                Pagination pagination = activity.mPaginationCache.get(activity.determineSort());
                if (pagination != null)
                    activity.fetchProviders(pagination.getPage() + 1);
            }
        }
    }
}

/*
 * Receives the pages after the first, requested by fetchProviders, and appends each to the list
 * through handleLoadedProviders with initialLoad false.
 */
package com.lornetra.talriLia.view.provider;

import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Pagination;
import com.lornetra.talriLia.providers.models.Provider;

import java.util.List;

class ProvidersCallback implements ProviderManager.ProvidersListener{

    final ProviderList activity;

    ProvidersCallback(ProviderList activity){
        this.activity = activity;
    }
    @Override
    public void onProvidersReceived(final List<Provider> providers,
                                    Pagination pagination) {
        activity.handleLoadedProviders(providers, pagination, false);
    }

    @Override
    public void onException(Exception ex) {
        // On failure mLoadingResults is cleared, so scrolling asks for the page again.
        ex.printStackTrace();
        // Cleared under LOAD_LOCK, the same lock ListScrollListener holds when it checks the flag.
        synchronized (ProviderList.LOAD_LOCK) {
            activity.mLoadingResults = false;
        }
    }
}

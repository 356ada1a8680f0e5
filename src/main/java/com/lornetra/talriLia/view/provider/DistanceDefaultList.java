/*
 * Holds the single category 1, used as ProviderList's distance-default categories.
 */
package com.lornetra.talriLia.view.provider;

import java.util.ArrayList;

final class DistanceDefaultList extends ArrayList<Long> {
    DistanceDefaultList() {
        add(1l);
    }
}

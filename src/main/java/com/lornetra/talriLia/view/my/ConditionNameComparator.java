/*
 * Orders condition items alphabetically by name, ignoring case, so the saved-conditions list reads
 * A to Z.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.my.ConditionDataItem;

import java.util.Comparator;
import java.util.Locale;

/**
 * Compares Condition TalriLiaDataItems for sorting
 */
class ConditionNameComparator implements Comparator<ConditionDataItem> {
    final SavedDiseases activity;

    ConditionNameComparator(SavedDiseases savedDiseases) {
        activity = savedDiseases;
    }

    public int compare(ConditionDataItem arg1, ConditionDataItem arg2) {
        // Both names are lowercased with the US locale before comparing, so "Asthma" and "asthma"
        // compare equal. Neither item may have a null name.
        return arg1.getName().toLowerCase(Locale.US)
                .compareTo(arg2.getName().toLowerCase(Locale.US));
    }
}

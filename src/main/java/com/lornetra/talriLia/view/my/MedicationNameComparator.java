/*
 * Sorts medication items by name without regard to case, giving the saved-medications list its
 * alphabetical order.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.my.MedicationDataItem;

import java.util.Comparator;
import java.util.Locale;

/**
 * Compares Medication TalriLiaDataItems for sorting
 */
class MedicationNameComparator implements Comparator<MedicationDataItem> {
    final SavedMedications activity;

    MedicationNameComparator(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    public int compare(MedicationDataItem arg1, MedicationDataItem arg2) {
        // Names are lowercased with the US locale, so "Aspirin" sorts beside "aspirin". A null
        // name on either item would throw here.
        return arg1.getName().toLowerCase(Locale.US)
                .compareTo(arg2.getName().toLowerCase(Locale.US));
    }
}

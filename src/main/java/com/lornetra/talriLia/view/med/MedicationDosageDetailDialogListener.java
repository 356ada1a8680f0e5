/*
 * Callback that receives the string chosen in MedicationDosageDetailDialog.
 */
package com.lornetra.talriLia.view.med;

public interface MedicationDosageDetailDialogListener {

	public void onSelectedValue(String value);
}

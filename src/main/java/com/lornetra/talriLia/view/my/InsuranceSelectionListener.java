/*
 * Receives what the user picks in the insurance dialogs (carrier, employer and plan), plus
 * voice-recognition and back requests, and writes each pick into the screen's mInsuranceDataItem.
 * Every selection records analytics and tracking events before it changes any state. A different
 * carrier clears the plan, employer, member id, group number and link id. It then either loads
 * that carrier's employers or, when isAetnaLikeCarrier is true, saves immediately. Picking a first
 * employer (previous id -1) opens the plan dialog, so the usual order is carrier, then employer,
 * then plan, with the plan pick saving and repopulating.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.model.Employer;
import com.lornetra.talriLia.model.InsurancePlanFromApi;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;
import com.lornetra.talriLia.my.InsuranceDataItem;

import java.util.List;

class InsuranceSelectionListener implements MyInsuranceDialogListener {
	final MyInsurance insurance;

	InsuranceSelectionListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public void onRequestVoiceRecognition(AlertDialog insuranceDialog) {
        // Start RecognizerIntent
        PackageManager pm = insurance.getPackageManager();
        // Asks for any activity able to handle speech recognition. An empty list means none is
        // installed, and only a toast is shown.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() > 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // The result comes back to the screen under request code 1746, with up to 5 candidate
            // phrases requested.
            insurance.startActivityForResult(intent, 1746);
            Toast.makeText(insurance, "Loading Voice recognizer...", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(insurance, "This action is not available on this device.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSelectedInsuranceCarrier(
            SkinnyInsuranceCarrierFromApi skinnyInsuranceCarrierFromApi) {
        // Hides any loading dialog, then asks the screen to fetch full details for the chosen
        // carrier id.
        insurance.hideLoadingDialog();
        insurance.getCarrierFromApi(skinnyInsuranceCarrierFromApi.getId());

        // Capture, analytics and tracking run for every carrier pick, including ids of 0 or below.
        insurance.captureData("my_insurance", skinnyInsuranceCarrierFromApi.getId(), "insurance_carrier", null);
		AnalyticsService.setInsuranceCarrier(insurance.getApplicationContext(), Long.toString(skinnyInsuranceCarrierFromApi.getId()));
        MyApplication.kochavaEvent("Set Insurance Carrier", null);
        EllenoTrackingManager.uploadRegistration(insurance, EllenoTrackingManager.RegistrationEvent.EVENT2);
        TalriliaConnectCore.getInstance().determineIfEnbaledFromServer(skinnyInsuranceCarrierFromApi.getId());

        Log.v(MyInsurance.TAG, "carrierId : " + skinnyInsuranceCarrierFromApi.getId());

        // Ids of 0 or below skip every state change below.
        if (skinnyInsuranceCarrierFromApi.getId() > 0) {
            // The preference is reset to notValid for any positive carrier id, even when it equals
            // the saved one. NarrowNetworkListener reads it later.
            PreferenceManager.getDefaultSharedPreferences(insurance).edit().putString("MemberIdGroupNumberValid","notValid").commit();
            // Creates the item on the first selection so the setters below have a target.
            if (insurance.mInsuranceDataItem == null) {
                insurance.mInsuranceDataItem = new InsuranceDataItem();
            }
            // The item is undeleted even when the carrier matches the saved one.
            insurance.mInsuranceDataItem.setDeleted(false);
            long savedCarrierId = insurance.mInsuranceDataItem.getCarrierId();
            Log.v(MyInsurance.TAG, "savedCarrierId : " + savedCarrierId);
            // Re-choosing the saved carrier keeps plan, employer and ids. Only a different carrier
            // resets them.
            if (savedCarrierId != skinnyInsuranceCarrierFromApi.getId()) {
                Log.v(MyInsurance.TAG, "savedCarrierId 2 : " + savedCarrierId);
                Log.v(MyInsurance.TAG, "selected carrier is-->  id: " + skinnyInsuranceCarrierFromApi.getId() + ", name: " + skinnyInsuranceCarrierFromApi.getName());
                insurance.mInsuranceDataItem.setCarrierId(skinnyInsuranceCarrierFromApi.getId());
                // -1 marks no plan or employer. onSelectedEmployer checks for employer -1 to
                // decide whether to open the plan dialog next.
                insurance.mInsuranceDataItem.setPlanId(-1);
                insurance.mInsuranceDataItem.setEmployerId(-1);
                insurance.mInsuranceDataItem.setEmployerName("");
                insurance.mInsuranceDataItem.setMemberId("");
                insurance.mInsuranceDataItem.setGroupNumber("");
                insurance.mInsuranceDataItem.setAccountLinkId("");
                // Repopulates before branching so the cleared fields are shown straight away.
                insurance.populateFromDataItem();

                // Shows a loading dialog, then requests this carrier's employers. The results are
                // delivered to mEmployerSolutionsHelperListener.
                if (!insurance.isAetnaLikeCarrier()) {              
                    insurance.showLoadingDialog();
                    EmployerSolutionsHelper.getEmployersForCarrier(insurance, insurance.mEmployerSolutionsHelperListener, skinnyInsuranceCarrierFromApi.getId());                
                }
                else {
                    // These carriers skip the employer step. The item is saved at once, and the
                    // group number layout and employer and plan visibility are updated.
                    insurance.saveInsuranceDataItem();
                    insurance.setGroupNumberLayoutAndVisibility(false);
                    insurance.setEmployerAndPlanVisibility();
                }
                insurance.setInfoString();
            }
        }
    }

    @Override
    public void onSelectedInsuranceCarrierPlan(
            InsurancePlanFromApi insurancePlan) {

        // A null plan is recorded as -1 for capture and as the string "null" for AnalyticsService.
        insurance.captureData("my_insurance", (insurancePlan == null ? -1L : insurancePlan.getId()), "insurance_carrier_plan", null);
		AnalyticsService.setInsurancePlan(insurance.getApplicationContext(), (insurancePlan == null ? "null" : Long.toString(insurancePlan.getId())));
        MyApplication.kochavaEvent("Set Insurance Plan", null);
        EllenoTrackingManager.uploadRegistration(insurance, EllenoTrackingManager.RegistrationEvent.EVENT3);

        // A null plan clears the plan id to -1. A plan with id 0 or below leaves the stored plan
        // id unchanged, yet the item is still saved below.
        if (insurancePlan == null) {
            //set the empty plan as id -1
            insurance.mInsuranceDataItem.setPlanId(-1);
        }
        else if (insurancePlan.getId() > 0) {
            insurance.mInsuranceDataItem.setPlanId(insurancePlan.getId());
        }
        insurance.mShowSavePending = true;
        insurance.saveInsuranceDataItem();
        insurance.populateFromDataItem();
    }

    @Override
    public void onSelectedEmployer(Employer employer) {
        insurance.captureData("my_insurance", employer.getId(), "employer", null);
		AnalyticsService.setInsuranceEmployer(insurance.getApplicationContext(), Long.toString(employer.getId()));
        // The old employer id is read before it is overwritten. -1 means none had been chosen, as
        // set on a carrier change.
        int oldEmployerId = insurance.mInsuranceDataItem.getEmployerId();
        insurance.mInsuranceDataItem.setEmployerId(employer.getId());
        insurance.mInsuranceDataItem.setEmployerName(employer.getName());
        insurance.populateFromDataItem();

        // On a first employer pick, the plan dialog opens next and its selection performs the
        // save. Changing an existing employer saves immediately instead.
        if (oldEmployerId == -1) {
            insurance.showInsuranceCarrierPlansDialog();
        }
        else {
            insurance.saveInsuranceDataItem();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only hides the loading dialog and keeps every selection made so far.
        insurance.hideLoadingDialog();
    }

};

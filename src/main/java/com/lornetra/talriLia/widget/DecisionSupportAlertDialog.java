/*
 * Lets the user choose between an urgent-care option and an emergency-department option, reports
 * the choice to a listener, then dismisses. The constructor captures the texts, the two ids, a
 * provider type and the listener. onCreate fills the optional texts, wires both buttons, creates
 * the Handler and starts loading a co-brand logo into the header. The logo comes from saved
 * co-brand data when present, otherwise from an API request whose result feeds the same logo
 * fetch. The logo callback posts through the Handler, so the ImageView update runs on the thread
 * that ran onCreate.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.ProviderManager.ProviderType;
import com.lornetra.talriLia.service.LogoManager;
import com.lornetra.talriLia.service.LogoManager.LogoListener;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.service.NarrowNetworkHelper.NarrowNetworHelperListener;

public class DecisionSupportAlertDialog extends AlertDialog {
    /**
     * Assigned in onCreate, so logo callbacks rely on onCreate having run first; it moves bitmap
     * updates onto that thread.
     */
    Handler handler;


    public interface DecisionSupportAlertDialogListener{
        public void onClickOption(ProviderType divertType, int resultIndex);
    }

    DecisionSupportAlertDialogListener mDecisionSupportAlertDialogListener;
    int mEdId;
    int mUcId;
    ProviderType mDivertType;
    private String mTextForUrgentCareDept;
    private String mTextForEmergencyDept;
    private String mMessage;


    /**
     * divertType is what the urgent-care choice reports. A null text or message leaves the
     * layout's default text in place. The listener must be non-null because every tap calls it.
     */
    public DecisionSupportAlertDialog(Context context,ProviderManager.ProviderType divertType, int edId, int ucId, String textForEd, String textForUc, String message, DecisionSupportAlertDialogListener listener) {
        super(context);
        mDivertType = divertType;
        mEdId = edId;
        mUcId = ucId;
        mTextForEmergencyDept = textForEd;
        mTextForUrgentCareDept = textForUc;
        mMessage = message;
        mDecisionSupportAlertDialogListener = listener;

    }


    /**
     * Used only when no co-brand data is saved; the fetched data goes through the same logo call
     * as saved data.
     */
    private NarrowNetworHelperListener mCobrandListener = new NarrowNetworHelperListener() {

        @Override
        public void onNewNetworkCoBrandDataObtained(NarrowNetworkCoBrandData newCobrandData) {
            LogoManager.getCobrandLogoSyncAndAsync(getContext(), logoListener, true, newCobrandData);
        }

    };

    /**
     * The bitmap may arrive off the main thread, so the header update is posted to handler rather
     * than done inline.
     */
    LogoListener logoListener = new LogoListener() {
        @Override
        public void onLogoFetched(final Bitmap bitmap) {
            handler.post(new Runnable(){

                @Override
                public void run() {
                    ImageView cbLogo = (ImageView) findViewById(R.id.header);
                    cbLogo.setImageBitmap(bitmap);
                }

            });
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.decision_support_alert_dialog);

        if(mMessage != null){
            TextView titleText = (TextView) findViewById(R.id.message);
            titleText.setText(mMessage);
        }

        if(mTextForUrgentCareDept != null){
            TextView text = (TextView) findViewById(R.id.urgentCareText);
            text.setText(mTextForUrgentCareDept);
        }

        if(mTextForEmergencyDept != null){
            TextView text = (TextView) findViewById(R.id.emergencyDepartmentText);
            text.setText(mTextForEmergencyDept);
        }

        findViewById(R.id.urgentCaresButton).setOnClickListener(mClickListener);
        findViewById(R.id.emergencyDepartmentButton).setOnClickListener(mClickListener);

        handler = new Handler();

        NarrowNetworkCoBrandData cobrandData = NarrowNetworkHelper.getSavedCoBrandData(getContext());
        if(cobrandData != null){
            LogoManager.getCobrandLogoSyncAndAsync(getContext(), logoListener, true, cobrandData);
        } else {
            NarrowNetworkHelper.getCoBrandDataFromApi(getContext(), mCobrandListener);
        }

    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A view with neither id reports 0 together with the current mDivertType.
            int result = 0;
            if(view.getId() == R.id.urgentCaresButton){
                result = mUcId;
            } else if(view.getId() == R.id.emergencyDepartmentButton){
                // Example: if constructed with type X, an urgent-care tap reports (X, ucId), while
                // an emergency-department tap reports (medical_facilities, edId).
                mDivertType = ProviderType.medical_facilities;
                result = mEdId;
            }
            mDecisionSupportAlertDialogListener.onClickOption(mDivertType, result);
            // The listener runs before dismiss, so it is called while the dialog is still showing.
            dismiss();
        }

    };
}

/*
 * Asks the user to log in, sign up or decline, and forwards each tap to an optional listener.
 * onCreate picks one of two layouts depending on whether DocumentDatabase reports
 * zeroUserDataExists. It then wires buttonLogin, buttonSignup and buttonNo to one shared listener,
 * so both layouts must contain all three ids. Taps arriving within one second of the last accepted
 * tap are dropped. Login and signup taps also record an analytics event through MyApplication
 * before the listener is called.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.my.DocumentDatabase;

public class MyiTriageLoginDialog extends AlertDialog {

    /**
     * Kept so onCreate can open DocumentDatabase with the context the dialog was built with.
     */
    Context mContext;

    MyiTriageLoginDialogListener mMyiTriageLoginDialogListener;
    /**
     * Time in milliseconds of the last accepted tap; -1 means no tap has been accepted yet, so the
     * first tap always passes.
     */
    long mLastClickTime = -1;

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Example: a tap accepted at 5000 ms blocks one at 5800 ms (800 < 1000), and the
            // blocked tap does not move the timestamp, so a tap at 6000 ms passes.
            if(mLastClickTime != -1 && (System.currentTimeMillis() - mLastClickTime < 1000)){
                return;
            }
            mLastClickTime = System.currentTimeMillis();

            if (v.getId() == R.id.buttonLogin) {
                Log.d("MARK", "click login");

//                Kochava Delivered Event - Login
                MyApplication.kochavaEvent("Intent to Login", null);

                if (mMyiTriageLoginDialogListener != null) {
                    mMyiTriageLoginDialogListener.onLoginClick();
                }
            } else if (v.getId() == R.id.buttonSignup) {

//                Kochava Delivered Event - Register
                MyApplication.kochavaEvent("Intent to Register", null);
                if (mMyiTriageLoginDialogListener != null) {
                    mMyiTriageLoginDialogListener.onSignUpClick();
                }

            } else if (v.getId() == R.id.buttonNo) {

                if (mMyiTriageLoginDialogListener != null) {
                    mMyiTriageLoginDialogListener.onNoClick();
                }

            }

        }
    };

    public interface MyiTriageLoginDialogListener {

        public void onLoginClick();

        public void onSignUpClick();

        public void onNoClick();

    }

    public MyiTriageLoginDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queried once per onCreate; the result only selects which layout is inflated.
        DocumentDatabase doc = new DocumentDatabase(mContext);
        if(doc.zeroUserDataExists()){
            setContentView(R.layout.my_talrilia_login_dialog_existing_data);
        }else{
            setContentView(R.layout.my_talrilia_login_dialog);
        }

        findViewById(R.id.buttonLogin).setOnClickListener(mClickListener);
        findViewById(R.id.buttonSignup).setOnClickListener(mClickListener);
        findViewById(R.id.buttonNo).setOnClickListener(mClickListener);

    }

    public void setMyiTriageLoginDialogListener(MyiTriageLoginDialogListener MyiTriageLoginDialogListener) {
        mMyiTriageLoginDialogListener = MyiTriageLoginDialogListener;
    }
}

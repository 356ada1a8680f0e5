/*
 * Asks the user either to go back to an in-network option or to continue out of network, reports
 * the choice to a listener as a boolean and then dismisses. The constructor captures two button
 * texts, a message, an optional bitmap and the listener. onCreate replaces the layout's text only
 * for non-null strings, shows the co-brand logo only when a bitmap was given, and wires the two
 * buttons. The listener must be non-null by the time a button is tapped.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;

public class NetworkSteerageAlertDialog extends AlertDialog {


    public interface NetworkSteerageClickListener{
        /**
         * isDiverted is true for backToInNetworkBtn and false for continueWOutBtn.
         */
        public void onClick(boolean isDiverted);
    }

    NetworkSteerageClickListener mListener;
    private String mTextContinueToOutOfNetwork;
    private String mTextDivert;
    private String mMessage;
    private Bitmap mBitmap;
    private Context mContext;


    public NetworkSteerageAlertDialog(Context context, String textContinueToOut, String textDivert, String message, Bitmap bitmap, NetworkSteerageClickListener listener) {
        super(context);
        mContext = context;
        mTextContinueToOutOfNetwork = textContinueToOut;
        mTextDivert = textDivert;
        mMessage = message;
        mBitmap = bitmap;
        mListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.network_steerage_alert_dialog);

        if(mMessage != null){
            TextView titleText = (TextView) findViewById(R.id.message);
            titleText.setText(mMessage);
        }

        if(mTextDivert != null){
            TextView text = (TextView) findViewById(R.id.inNetworkText);
            text.setText(mTextDivert);
        }

        if(mTextContinueToOutOfNetwork != null){
            TextView text = (TextView) findViewById(R.id.continueText);
            text.setText(mTextContinueToOutOfNetwork);
        }

        ImageView image = (ImageView) findViewById(R.id.cobrand_logo);
        if (mBitmap != null) {
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(mBitmap);
        } else {
            // GONE rather than INVISIBLE, so an absent logo takes no space in the layout.
            image.setVisibility(View.GONE);
        }

        findViewById(R.id.backToInNetworkBtn).setOnClickListener(mClickListener);
        findViewById(R.id.continueWOutBtn).setOnClickListener(mClickListener);

    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.backToInNetworkBtn) {
                // The listener is told before dismiss runs; the same order applies to the continue
                // branch.
                mListener.onClick(true);
                dismiss();
            }
            else if (v.getId() == R.id.continueWOutBtn) {
                mListener.onClick(false);
                dismiss();
            }
        }

    };

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


}

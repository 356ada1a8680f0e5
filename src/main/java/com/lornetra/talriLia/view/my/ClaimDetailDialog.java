/*
 * Full-screen dialog that fills labelled text views from one claim when it is created. The claim
 * is set in the constructor and read in onCreate, so it must be non-null before the dialog is
 * shown. The date is formatted as MM/dd/yyyy and left empty when it is absent or cannot be
 * formatted; the other fields are shown as the claim returns them.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ClaimDataItem;

import java.text.SimpleDateFormat;

/**
 * AlertDialog for showing details of one claim.
 */
public class ClaimDetailDialog extends AlertDialog
{
    private ClaimDataItem mClaim;

    /**
     * Protected, so only this package or subclasses can build the dialog.
     */
    protected ClaimDetailDialog(Context context, ClaimDataItem claimDataItem)
    {
        super(context);
        mClaim = claimDataItem;
    }

    TextView date   = null;
    TextView remainder = null;
    TextView member = null;
    TextView provider   = null;
    TextView status = null;
    TextView amount = null;
    TextView paid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_insurance_claim_details);

        Window w = getWindow();
        // Stretches the window to the full screen, overriding the AlertDialog's default size.
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        date = (TextView) findViewById(R.id.date);
        member = (TextView) findViewById(R.id.member);
        provider = (TextView) findViewById(R.id.provider);
        status = (TextView) findViewById(R.id.status);
        amount = (TextView) findViewById(R.id.amount);
        paid = (TextView) findViewById(R.id.paid);
        remainder = (TextView) findViewById(R.id.remainder);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String dateStr = "";
        // A null date skips formatting and shows an empty label.
        if (mClaim.getDate() != null) {
            try {
                dateStr = sdf.format(mClaim.getDate());
            } catch (Exception e) {
                // dateStr already set
            }
        }
        date.setText(dateStr);
        member.setText(mClaim.getMemberName());
        provider.setText(mClaim.getProvider());
        status.setText(mClaim.getStatus());
        amount.setText(mClaim.getClaimAmount());
        paid.setText(mClaim.getPaidByPlan());
        remainder.setText(mClaim.getYourPortion());
    }
}

/*
 * List-row view that inflates a provider, date and amount layout into itself in every constructor,
 * then shows a claim handed to setClaimDataItem. The claim is kept for getClaim, so a list can
 * recover which claim a row shows. Dates are formatted as MM/dd/yyyy and are left empty when
 * missing or unformattable.
 */
package com.lornetra.talriLia.view.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ClaimDataItem;

import java.text.SimpleDateFormat;

public class ClaimView extends RelativeLayout {
    
    public ClaimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStuff();
    }
    
    public ClaimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStuff();
    }
    
    public ClaimView(Context context) {
        super(context);
        setStuff();
    }
    
    /**
     * Inflating with this view as the parent attaches the row's children here, which is what lets
     * the findViewById lookups below succeed.
     */
    private void setStuff() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.claimsview_row, this);
        
        mProviderText = (TextView) findViewById(R.id.provider);
        mDateText = (TextView) findViewById(R.id.date);
        mAmountText = (TextView) findViewById(R.id.amount);
    }
    
    /**
     * The claim is dereferenced straight away, so a null argument is not accepted; each call
     * replaces all three labels.
     */
    public void setClaimDataItem(ClaimDataItem claimDataItem) {
        mClaim = claimDataItem;

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String dateStr = "";
        if (mClaim.getDate() != null) {
            try {
                dateStr = sdf.format(mClaim.getDate());
            } catch (Exception e) {
                // dateStr left at the empty string.
            }
        }

        mProviderText.setText(mClaim.getProvider());
        mDateText.setText(dateStr);
        mAmountText.setText(mClaim.getClaimAmount());
    }
    
    /**
     * Returns null until setClaimDataItem has been called.
     */
    public ClaimDataItem getClaim() {
        return mClaim;
    }

    private TextView     mDateText;
    private TextView     mProviderText;
    private TextView     mAmountText;
    private ClaimDataItem mClaim;
}

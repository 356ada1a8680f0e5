/*
 * A list row for the address picker that shows one address and its phone number and keeps its own
 * checked flag in step with an inflated radio button.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornetra.talriLia.R;

/**
 * A checkable View representing one provider address and its phone number,
 * so the user can choose a location from a list.
 */

public class ProviderAddressListItem extends RelativeLayout implements Checkable {

    private TextView mAddressText;
    private TextView mPhoneText;
    private RadioButton mRadioButton;
    private boolean mChecked;


    public ProviderAddressListItem(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the row layout into this view itself, then caches the three child views used by the
     * setters.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.address_picker_item, this);
        mAddressText = (TextView) findViewById(R.id.addressText);
        mPhoneText = (TextView) findViewById(R.id.phoneText);
        mRadioButton = (RadioButton) findViewById(R.id.radioButton);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean b) {
        // The flag and the radio button are set together so isChecked always matches what is
        // drawn.
        mChecked = b;
        mRadioButton.setChecked(mChecked);
    }

    @Override
    public void toggle() {
        // Both are flipped together. This stays in step only as long as the two matched before the
        // call.
        mChecked = !mChecked;
        mRadioButton.toggle();
    }

    /**
     * Binds the texts for reuse; callers pass the address first, then the phone.
     */
    public void setStuff(String address, String phone) {
        mPhoneText.setText(phone);
        mAddressText.setText(address);
    }
}

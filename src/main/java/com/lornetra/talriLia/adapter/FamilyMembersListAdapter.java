/*
 * Builds one two-line row per ProfileWrapper. The first line is the family member's name, with a
 * "me" suffix when the member's id matches the signed-in id given to the constructor. The second
 * line is the extended profile's completeness, rounded to a whole percent.
 */
package com.lornetra.talriLia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.model.ProfileWrapper;

import java.util.ArrayList;

/**
 * Rows of the family members screen: each member's name, the signed-in member marked, and how complete the
 * member's extended profile is.
 */
public class FamilyMembersListAdapter extends ArrayAdapter<ProfileWrapper> {

    private final LayoutInflater mInflater;
    /**
     * Compared as a string against String.valueOf(member.mId); when it is null, no row gets the
     * suffix.
     */
    private final String mMemberId;

    public FamilyMembersListAdapter(Context context, int resource, ArrayList<ProfileWrapper> objects, String memberId) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mMemberId = memberId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This always inflates list_item_with_subtext; the layout resource given to the
        // constructor is only handed on to ArrayAdapter.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_item_with_subtext, parent, false);
        ProfileWrapper profile = getItem(position);
        FamilyMember member = profile.getFamilyMember();
        String name = member.getName();
        if (mMemberId != null && mMemberId.equals(String.valueOf(member.mId))) {
            name = name + " (" + getContext().getString(R.string.family_member_me) + ")";
        }
        ((TextView) view.findViewById(R.id.text_1)).setText(name);
        // Math.round rounds halves up: 66.5 becomes 67, shown as "67% " followed by the complete
        // string.
        int percent = (int) Math.round(profile.getExtendedProfileDataItem().getPercentComplete());
        ((TextView) view.findViewById(R.id.text_2)).setText(percent + "% " + getContext().getString(R.string.complete));
        return view;
    }
}

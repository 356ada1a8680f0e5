/*
 * A list adapter that shows each family member as one row with an arrow, labelled with the
 * member's name.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.appointment.FamilyMember;

import java.util.List;

class AppointmentActivity$13 extends ArrayAdapter<FamilyMember> {
	final AppointmentActivity this$0;
	
	AppointmentActivity$13(AppointmentActivity activity, Context context, int i,
			List strings) {
		super(context, i, strings);
		this$0 = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		LayoutInflater inflater = this$0.getLayoutInflater();
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// reused.
		View view = inflater.inflate(R.layout.list_item_with_arrow, null, false);
		TextView nameView = (TextView) view.findViewById(R.id.text_1);
		String familyMemberName = getItem(position).getName();
		// A name that is empty or only spaces, such as "   ", shows as "Name not provided"; any
		// other name is shown untrimmed.
		nameView.setText(TextUtils.isEmpty(familyMemberName.trim()) ? "Name not provided" : familyMemberName);
		return view;
	}
}

/*
 * Shows one member's claims, read as a parcelable list from the intent extras. Before display, the
 * list is regrouped in place into a Received section and a Completed section. Each section is led
 * by a header item whose id is -1 and is sorted newest first. The adapter draws header items as
 * grey title rows and every other item as a ClaimView. A missing or empty list brings up a dialog
 * whose only button finishes the activity. Tapping a claim row opens a detail dialog for that
 * claim.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ClaimDataItem;
import com.lornetra.talriLia.my.TalriliaClaimsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClaimsView extends TalriliaBaseActivity {

    ListView mClaimsList = null;
    /**
     * Holds the "type" extra. It stays empty when the intent has no extras, and it is passed to
     * captureData on each claim-row click.
     */
    String claimsType="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
        // claims are shown.
        super.getWindow().setFlags(LayoutParams.FLAG_SECURE,
                LayoutParams.FLAG_SECURE);
        setContentView(R.layout.claimsview);

        mContext = this;
        mClaimsList = (ListView) this.findViewById(R.id.claimsList);
        TextView headerName = (TextView) findViewById(R.id.header_text);
        headerName.setText("Claims");
        Bundle bundle = getIntent().getExtras();
        TalriliaClaimsList claimsListForMember = null;
        if (bundle != null) {
            claimsListForMember = bundle
                    .getParcelable("claimsForSelectedMemberByType");
            claimsType=bundle.getString("type");
        }

        // Regrouping runs before the emptiness test. It only adds a header when that group has
        // items, so a non-null list is still empty afterwards only if it arrived empty.
        sortAndHeaderify(claimsListForMember);

        if (claimsListForMember == null || claimsListForMember.size() == 0) {
            Builder builder = new AlertDialog.Builder(getCurrentActivity());
            builder.setTitle("Claims");
            builder.setMessage(R.string.noclaimstoview);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    getCurrentActivity().finish();
                }
            });
            // Because the dialog cannot be cancelled, back cannot dismiss it, and its OK button,
            // which finishes the activity, is the only way out.
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }

        // The adapter is still built when the list is null; getCount then reports no rows until
        // the activity finishes.
        ClaimsAdapter adapter = new ClaimsAdapter(this, claimsListForMember);
        mClaimsList.setAdapter(adapter);
        mClaimsList.setOnItemClickListener(mItemClickListener);
    }

    /**
     * Splits the list by status, clears it, then refills the same object with a header item
     * followed by that group's claims, Received first. Example: [A Completed, B Pending, C
     * Completed] becomes [Received header, B, Completed header, then A and C newest first]. A null
     * list is left untouched.
     */
    private void sortAndHeaderify(TalriliaClaimsList claimslist) {
        if (claimslist != null) {
            List<ClaimDataItem> recievedClaims = new ArrayList<ClaimDataItem>();
            List<ClaimDataItem> completedClaims = new ArrayList<ClaimDataItem>();

            for (ClaimDataItem claimDataItem : claimslist) {
                // Only the exact status "Completed" goes to the second group; any other status,
                // whatever its case or spelling, is shown under Received.
                if (claimDataItem.getStatus().equals("Completed")) {
                    completedClaims.add(claimDataItem);
                } else {
                    recievedClaims.add(claimDataItem);
                }
            }

            // Clearing and refilling the passed object, rather than building a new list, is what
            // lets onCreate hand the same reference to the adapter afterwards.
            claimslist.clear();
            if (recievedClaims.size() > 0) {
                ClaimDataItem headerCDI = new ClaimDataItem();
                headerCDI.setName("Received");
                headerCDI.setId(-1); // Use this to indicate a header
                claimslist.add(headerCDI);
                Collections.sort(recievedClaims, mDateComparator);
                claimslist.addAll(recievedClaims);
            }
            if (completedClaims.size() > 0) {
                ClaimDataItem headerCDI = new ClaimDataItem();
                headerCDI.setName("Completed");
                headerCDI.setId(-1); // Use this to indicate a header
                claimslist.add(headerCDI);
                Collections.sort(completedClaims, mDateComparator);
                claimslist.addAll(completedClaims);
            }
        }
    }

    /**
     * Takes the claim from the tapped row view rather than from the adapter by position, so the
     * dialog shows whatever claim that ClaimView was last bound to.
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Header rows are not ClaimViews and have no details to show
            if (position != -1 && view instanceof ClaimView) {
                captureData("my_claims", 0, claimsType, "view");
                ClaimDataItem ci = ((ClaimView)view).getClaim();
                ClaimDetailDialog dialog = new ClaimDetailDialog(ClaimsView.this, ci);
                dialog.show();
            }
        }
    };

    /**
     * Serves the regrouped list, in which items with id -1 are section titles and the rest are
     * claims. It keeps the list reference it was given, so it shows the order sortAndHeaderify
     * left.
     */
    public class ClaimsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private TalriliaClaimsList mClaimsForSelectedMember;

        public ClaimsAdapter(Context context, TalriliaClaimsList claimsForSelectedMember) {
            mClaimsForSelectedMember = claimsForSelectedMember;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mClaimsForSelectedMember == null ? 0 : mClaimsForSelectedMember.size();
        }

        public Object getItem(int position) {
            return mClaimsForSelectedMember.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ClaimDataItem claim = mClaimsForSelectedMember.get(position);
            View view = convertView;
            // Id -1 is the header marker set in sortAndHeaderify; a real claim carrying that id
            // would render as a title row.
            if (claim.getId() == -1) { // This is a header
                // A recycled view can be either kind. A ClaimView cannot host the title layout, so
                // it is replaced, while a recycled title row is reused.
                if (view == null || view instanceof ClaimView) {
                    view = mInflater.inflate(R.layout.list_item_1, parent, false);
                }
                TextView tv = (TextView) view.findViewById(R.id.text_1);
                view.setBackgroundColor(getResources().getColor(R.color.midGrey));
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setText(claim.getName());
            } else {
                ClaimView cv;
                if (view != null && view instanceof ClaimView) {
                    cv = (ClaimView)view;
                } else {
                    cv = new ClaimView(ClaimsView.this);
                }
                cv.setClaimDataItem(claim);
                view = cv;
            }
            return view;
        }

    }

    /**
     * Sorts newest first by reversing the arguments. Claims without a date sort last.
     */
    private Comparator<ClaimDataItem> mDateComparator = new Comparator<ClaimDataItem>() {
        public int compare(ClaimDataItem lhs, ClaimDataItem rhs) {
            if (lhs.getDate() == null || rhs.getDate() == null) {
                return lhs.getDate() == null ? (rhs.getDate() == null ? 0 : 1) : -1;
            }
            // Reversing the arguments gives newest first: when lhs is dated earlier than rhs,
            // rhs.compareTo(lhs) is positive, so lhs sorts after rhs.
            return rhs.getDate().compareTo(lhs.getDate());
        }
    };
}

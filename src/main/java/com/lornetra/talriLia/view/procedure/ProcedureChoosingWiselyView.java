package com.lornetra.talriLia.view.procedure;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.Procedure;

public class ProcedureChoosingWiselyView extends TalriliaBaseActivity {
    
    long mProcedureId;
    Procedure mProcedure;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.procedure_choosing_wisely);

        Bundle extras = getIntent().getExtras();
        // Without extras the field keeps its default of 0, and getLong also returns 0 when the key
        // is missing, so only an explicit -1 counts as no procedure.
        mProcedureId = (extras != null) ? extras.getLong("procedureId") : mProcedureId;

        if (mProcedureId == -1) {
            this.finish();
        }

        // The long id is narrowed to int for the lookup, and the loaded procedure's name is
        // appended to the screen title.
        mProcedure = sDbHelper.getProcedure((int)mProcedureId);
        setTitle(getString(R.string.talrilia_procedure) + " - " + mProcedure.getName());

        setupTests();
    }
    
    private void setupTests() {

        TextView tvDoINeed = (TextView) findViewById(R.id.disease_do_i_need);
        TextView tvChoosingWiselyLink = (TextView) findViewById(R.id.choosing_wisely_link);
        TextView tvWiseyAttribution = (TextView) findViewById(R.id.disease_choosing_wisely);
        ImageView dynamicIcon = (ImageView) findViewById(R.id.choosing_wisely_dynamic_icon);

        tvDoINeed.setText(mProcedure.getDoINeedContent());
        tvWiseyAttribution.setText(mProcedure.getWiselyAttributionContent());
        dynamicIcon.setImageBitmap(mProcedure.getChoosingWiselyIcon());

        // An empty or null link hides the link view, and no click handler is attached.
        if (TextUtils.isEmpty(mProcedure.getChoosingWiselyLink())) {
            tvChoosingWiselyLink.setVisibility(View.GONE);
        }
        else {
            tvChoosingWiselyLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Records the link click against this procedure id before leaving the screen
                    // for the document.
                    captureData("procedure_show", mProcedureId, "PDF", null);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Open the PDF directly if a viewer exists, otherwise fall back to the web viewer
                    if (TalriliaHelper.canDisplayPdf(ProcedureChoosingWiselyView.this)) {
                        intent.setData(Uri.parse(mProcedure.getChoosingWiselyLink()));
                    }
                    else {
                        intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + mProcedure.getChoosingWiselyLink()), "text/html");
                    }

                    startActivity(intent);
                }
            });
        }
    }
}

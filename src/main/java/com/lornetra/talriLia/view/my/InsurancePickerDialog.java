/*
 * Builds the whole dialog in the constructor from a copy of the items: a list backed by an
 * ArrayAdapter, a filter box that filters the adapter again on each edit, and a microphone button
 * that asks the host to run speech recognition. The host passes the recognizer's result back
 * through putVoiceRecognitionData. That writes the best match into the filter box, so it filters
 * through the same watcher as typing. Subclasses supply only the title and onSelected, which runs
 * after dismissal.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lornetra.talriLia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list picker of the insurance screen: a filter box (typed or spoken through the host's voice
 * search) over the items, a tap picks one and closes, back tells the host.
 */
abstract class InsurancePickerDialog<T> extends AlertDialog {

    /**
     * The host; it receives the picked item, back presses and voice requests.
     */
    final MyInsuranceDialogListener mListener;
    /**
     * True from show() until the dismiss listener runs, whether the dialog closed by a pick, by
     * back or otherwise.
     */
    boolean mDialogShowing;
    private final ArrayAdapter<T> mAdapter;
    private EditText mFilterText;

    InsurancePickerDialog(Activity activity, List<T> items, MyInsuranceDialogListener listener, int titleId) {
        super(activity);
        mListener = listener;
        mAdapter = new ArrayAdapter<T>(activity, android.R.layout.simple_list_item_1,
                items == null ? new ArrayList<T>() : new ArrayList<T>(items));
        setTitle(titleId);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDialogShowing = false;
            }
        });
        View view = activity.getLayoutInflater().inflate(R.layout.insurance_picker_dialog, null);
        setView(view);
        ListView list = (ListView) view.findViewById(R.id.insurance_picker_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read before dismiss; while a filter is active the position counts the filtered
                // items, and getItem returns from that filtered list.
                T item = mAdapter.getItem(position);
                dismiss();
                onSelected(item);
            }
        });
        mFilterText = (EditText) view.findViewById(R.id.insurance_picker_filter);
        mFilterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's filter matches on each item's toString(), so that text is what
                // the user types against.
                mAdapter.getFilter().filter(s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.insurance_picker_voice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onRequestVoiceRecognition(InsurancePickerDialog.this);
            }
        });
    }

    /** Tells the host which item was picked. */
    abstract void onSelected(T item);

    @Override
    public void show() {
        mDialogShowing = true;
        super.show();
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog before the host hears of the back press.
        super.onBackPressed();
        mListener.onBackPressed();
    }

    /** The best match of a voice search becomes the filter. */
    public void putVoiceRecognitionData(Intent data) {
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches != null && !matches.isEmpty()) {
            // setText fires the TextWatcher, so the spoken text filters the list exactly as typed
            // text would.
            mFilterText.setText(matches.get(0));
        }
    }

    public void onResetFilter() {
        // Clearing the text runs the filter again with an empty string.
        mFilterText.setText("");
    }
}

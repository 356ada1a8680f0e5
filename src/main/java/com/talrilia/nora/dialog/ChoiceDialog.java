/*
 * Builds a dialog whose content is a plain ListView of the choice labels; tapping a row passes
 * this dialog and the row position to the given DialogInterface listener, which decides what to do
 * and whether to dismiss.
 */
package com.talrilia.nora.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A titled dialog listing choices; a tap hands the row's position to the listener (which dismisses the dialog).
 * values holds the value behind each choice, in the same order (the callers' listeners map positions themselves).
 */
public class ChoiceDialog extends Dialog {
    public ChoiceDialog(Context context, String title, List<String> choices, List<String> values,
            final DialogInterface.OnClickListener listener) {
        super(context);
        setTitle(title);
        ListView list = new ListView(context);
        // Only the labels reach the adapter; values is neither shown nor kept, so the position is
        // the only link back to a value.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choices));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes choices; the same index into the caller's own value list
                // gives the chosen value.
                listener.onClick(ChoiceDialog.this, position);
            }
        });
        setContentView(list);
    }
}

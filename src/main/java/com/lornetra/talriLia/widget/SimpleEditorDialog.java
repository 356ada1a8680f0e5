/*
 * Wraps an AlertDialog.Builder around one EditText with a title, OK and Cancel, and passes the
 * current text to the listener on either button. The builder and the EditText are created once in
 * the constructor. Each show() builds a new dialog from them, so the same field and its typed text
 * carry over between shows.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.lornetra.talriLia.common.R;

public class SimpleEditorDialog {
	private static final String TAG = SimpleEditorDialog.class.getSimpleName();
	private AlertDialog.Builder mBuilder;
	private EditText mText;

	public interface SimpleEditorDialogListener {
		public void onOkClicked(SimpleEditorDialog dialog, CharSequence editorContent);

		public void onCancelClicked(SimpleEditorDialog dialog, CharSequence editorContent);
	}

	public SimpleEditorDialog(Context context, int titleId, final SimpleEditorDialogListener listener) {
		mBuilder = new AlertDialog.Builder(context);
		mBuilder.setTitle(titleId);

		final EditText text = new EditText(context);
		mText = text;

		mBuilder.setView(text);

		mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// text.getText() is read at click time, so the listener gets whatever is
						// in the field at that moment.
						listener.onOkClicked(SimpleEditorDialog.this, text.getText());
					}
				});

		mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelClicked(SimpleEditorDialog.this, text.getText());
					}
				});
	}

	public void show(){
		// After an earlier show the EditText still belongs to the old dialog's view tree. A view
		// can have only one parent, so it is detached before the builder adds it again.
		ViewParent parent = mText.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mText);
		}
		mBuilder.create().show();
	}
}

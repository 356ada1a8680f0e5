/*
 * Plain dialog showing a message and yes/no buttons from yesno_dialog. Every constructor sets the
 * content view at once, so findViewById and the label setters work right after construction. Only
 * the title/message constructor gives the buttons click handlers. Each of those handlers dismisses
 * first and then calls the optional listener.
 */
package com.lornetra.talriLia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornetra.talriLia.common.R;

public class YesNoDialog extends Dialog{
	YesNoListener mYesNoListener;
	public YesNoDialog(Context context){
		// A theme of 0 makes Dialog fall back to the context's default dialog theme.
		this(context, 0);
	}
    public YesNoDialog(Context context, int theme) { 
    	super(context, theme);
		this.setContentView(R.layout.yesno_dialog);
    }
    public YesNoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
		this.setContentView(R.layout.yesno_dialog);
    }
    public YesNoDialog(Context context, CharSequence title, CharSequence message) {
        this(context);
		this.setTitle(title);
        ((TextView)findViewById(R.id.message)).setText(message);
        ((Button)findViewById(R.id.no_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Dismissal comes before notification; with no listener set, the tap simply closes
				// the dialog.
				dismiss();
				if(null!=mYesNoListener)
					mYesNoListener.onNoClicked();
			}
        });
        ((Button)findViewById(R.id.yes_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dismiss();
				if(null!=mYesNoListener)
					mYesNoListener.onYesClicked();
			}
        });
    }
    
    /**
     * Set the label for the no button
     * @param messageId
     */
    public void setNoLabel(int messageId){
    	((Button)findViewById(R.id.no_button)).setText(messageId);
    }
    /**
     * Set the label for the yes button
     * @param messageId
     */
    public void setYesLabel(int messageId){
    	((Button)findViewById(R.id.yes_button)).setText(messageId);
    }
    /**
     * Set the listener for yes/no click events
     * @param listener
     */
    public void setYesNoListener(YesNoListener listener){
    	// Read at tap time, so it can be set any time before a button is pressed; null leaves both
    	// buttons as plain close actions.
    	mYesNoListener = listener;
    }
    /**
     * 
     * @see YesNoDialog#setYesNoListener(YesNoListener)
     *
     */
    public static interface YesNoListener{
    	void onYesClicked();
    	void onNoClicked();
    }
}

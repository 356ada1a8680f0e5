package com.lornetra.talriLia.connect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CIMessageAdapter extends ArrayAdapter<CIMessage> {

    /**
     * Resource id 0 is passed because getView builds each row itself.
     */
    public CIMessageAdapter(Context context, List<CIMessage> messages){
    	super(context, 0, messages);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CIMessage message = getItem(position);    
        // Check if an existing view is being reused, otherwise create a new one
        CIMessageView messageView = (CIMessageView) convertView;
        // A recycled row is reused as is, and setMessage resets every field so nothing from the
        // previous message remains visible.
        if(messageView == null){
        	messageView = new CIMessageView(getContext());
        }
        messageView.setMessage(message);

        // Return the completed view to render on screen
        return messageView;
    }	
    	
}

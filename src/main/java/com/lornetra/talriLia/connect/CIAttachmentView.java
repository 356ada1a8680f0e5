/*
 * Shows one attachment as a row inflated from a layout and labelled with the last path segment of
 * its URL. The full URL is kept so callers can read it back later through getAttachmentUrl.
 */
package com.lornetra.talriLia.connect;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CIAttachmentView extends RelativeLayout {
	private String mAttachmentUrl;

	/**
	 * The label is the final path segment, so a URL ending in /files/report.pdf shows report.pdf.
	 */
	public static String getAttachmentName(Context c, String urlString){
		Uri u = Uri.parse(urlString);
		return u.getLastPathSegment();
	}

	public CIAttachmentView(Context context, String attachmentUrl) {
		super(context);
		mAttachmentUrl = attachmentUrl;
		LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		i.inflate(R.layout.inbox_attachment_view, this);

		TextView tv = (TextView)this.findViewById(R.id.attachmentText);
		String attachmentName = CIAttachmentView.getAttachmentName(context, attachmentUrl);
		tv.setText(attachmentName);

	}

	public String getAttachmentUrl(){
		return mAttachmentUrl;
	}

}

/*
 * Renders one message as a list row: the constructors inflate a layout into the view and cache its
 * child views, and setMessage fills them from a CIMessage. The row shows the first sender, a date,
 * the summary and the subject. Unread messages are bolded on a white background, and an attachment
 * icon appears when the message reports any attachments.
 */
package com.lornetra.talriLia.connect;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class CIMessageView extends RelativeLayout {
	private CIMessage mMessage;
	private TextView mNameText;
	private TextView mDateText;
	private TextView mMessageText;
	private TextView mSubjectText;
	private View attachmentImage;

	public CIMessageView(Context context) {
		super(context);
		init();
	}

	public CIMessageView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public CIMessageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		LayoutInflater i = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		i.inflate(R.layout.ci_message_view, this);
		mNameText = (TextView)findViewById(R.id.nameText);
		mDateText = (TextView)findViewById(R.id.dateText);
		mSubjectText = (TextView)findViewById(R.id.subjectText);
		mMessageText = (TextView)findViewById(R.id.messageText);
		attachmentImage = findViewById(R.id.attachmentImage);
	}

	public CIMessage getMessage() {
		return mMessage;
	}

	/**
	 * Every field is set in both branches so that a recycled row, as the adapter reuses
	 * convertView, never keeps text or styling from the message it showed before. A null message
	 * is replaced with an empty one, which renders as a blank, read row.
	 */
	public void setMessage(CIMessage message) {
		if(message == null){
			message = new CIMessage();
		}
		mMessage = message;
		if(message.getFromList() != null && message.getFromList().size() > 0){
			CIUser from = message.getFromList().get(0);
			String displayString = from.getDisplayString();
			mNameText.setText(displayString != null ? displayString.trim() : "");
		}else{
			mNameText.setText("");
		}
		if(message.getSendDate() != null){
			long now = System.currentTimeMillis();
			long msgTime = message.getSendDate().getTime();
			long diff = now - msgTime;
			// One day is 86,400,000 ms, which fits in an int. A message sent three hours ago has a
			// diff of 10,800,000, below a day, so it gets an abbreviated relative span; one sent
			// two days ago shows as month/day/year. A future send time gives a negative diff and
			// also takes the relative branch.
			long dayInMilliSeconds = 1000 * 60 * 60 * 24;
			String dateTxt;
			if(diff > dayInMilliSeconds){
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				dateTxt = sdf.format(message.getSendDate());
			}else{
				dateTxt = DateUtils.getRelativeTimeSpanString(msgTime, now, 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			mDateText.setText(dateTxt);
		}else{
			mDateText.setText("");
		}
		if(message.getSummary() != null){
			mMessageText.setText(message.getSummary().trim());
		}else{
			mMessageText.setText("");
		}
		if(message.getSubject() != null){
			mSubjectText.setText(message.getSubject().trim());
		}else{
			mSubjectText.setText("");
		}

		if(message.isNew()){
			mNameText.setTypeface(null, Typeface.BOLD);
			mSubjectText.setTypeface(null, Typeface.BOLD);
			mMessageText.setTypeface(null, Typeface.BOLD);
			this.setBackgroundColor(0xFFFFFFFF);// white
		}else{
			mNameText.setTypeface(null, Typeface.NORMAL);
			mSubjectText.setTypeface(null, Typeface.NORMAL);
			mMessageText.setTypeface(null, Typeface.NORMAL);
			setBackgroundColor(getResources().getColor(R.color.readMessage));
		}
		// INVISIBLE keeps the icon's space in the layout, unlike GONE.
		attachmentImage.setVisibility(message.getNumAttachments() > 0 ? View.VISIBLE : View.INVISIBLE);
	}
}

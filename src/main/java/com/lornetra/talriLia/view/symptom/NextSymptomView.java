/*
 * Shows one Symptom as a name label and a checkbox, and keeps the symptom's answer in step with
 * the box: checked means YES, unchecked means UNSURE. When the user toggles the box, the answer is
 * written into the bound Symptom and the optional OnAnswerChangeListener is then notified.
 * setNextSymptom must be called before the box can be toggled, because the change handler writes
 * to that symptom.
 */
package com.lornetra.talriLia.view.symptom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.Symptom;

public class NextSymptomView extends LinearLayout {

	private CheckBox mAnswerCheck;
	private TextView mNameText;
	Symptom mSymptom;
	OnAnswerChangeListener mOnAnswerChangeListener;
	
	private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			
			mSymptom.setAnswer( getAnswer() );
			if (mOnAnswerChangeListener != null)
				mOnAnswerChangeListener.onAnswerChange(NextSymptomView.this);	
		}
		
	};
	
	public NextSymptomView(Context context)
	{
		this(context, null);
	}
	
	public NextSymptomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(infService);
		inflater.inflate(R.layout.next_symptom_view, this);
		
		mAnswerCheck = (CheckBox)findViewById(R.id.answerCheck);
		mNameText = (TextView)findViewById(R.id.nameText);
		mAnswerCheck.setOnCheckedChangeListener(mCheckChangeListener);
	}
	
	public Symptom.ANSWER getAnswer()
	{
		if (mAnswerCheck.isChecked())
			return Symptom.ANSWER.YES;
		else
			return Symptom.ANSWER.UNSURE;
	}
	
	public void setOnAnswerChangeListener(OnAnswerChangeListener listener)
	{
		mOnAnswerChangeListener = listener;
	}
	
	public void setNextSymptom(Symptom nextSymptom)
	{
		mSymptom = nextSymptom;
		mNameText.setText( nextSymptom.getName() );
		// The handler is detached while the box is set from the model, so loading a symptom
		// neither rewrites its answer nor fires the listener; it is re-attached afterwards.
		mAnswerCheck.setOnCheckedChangeListener(null);
		switch (nextSymptom.getAnswer())
		{
			case YES:
				mAnswerCheck.setChecked(true);
				break;
			case UNSURE:
				mAnswerCheck.setChecked(false);
				break;
			// Any other answer value leaves the box in its previous state.
			default:
				break;
		}
		
		mAnswerCheck.setOnCheckedChangeListener(mCheckChangeListener);
	}
	
	public Symptom getSymptom()
	{
		return mSymptom;
	}
	
	public interface OnAnswerChangeListener
	{
		public void onAnswerChange(NextSymptomView view);
	}
}

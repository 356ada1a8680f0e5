/*
 * Shows a body figure in one of four views (male or female, front or back) and turns a tap on it
 * into a body area by reading a pixel from a hidden colour map image. onCreate and onResume pick
 * the figure from the saved gender. The gender and flip buttons change it and redraw through
 * showBodyView. A touch on layer2 goes from onTouch to handleBodyTouch, which scales the map with
 * createMaskBitmap, reads the touched pixel, highlights the area on layer1 and opens its symptoms
 * through showSymptoms. The shared state is bodyView, which every handler reads or writes and
 * which is kept by name across instance-state saves.
 */
package com.lornetra.talriLia.view.avatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.appboy.Appboy;
import com.ralvanix.tpi.analytics.AnalyticsService;
import com.google.android.gms.analytics.HitBuilders;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.UserInterviewResult;
import com.lornetra.talriLia.view.symptom.SymptomsView;

public class Avatar extends TalriliaBaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Overlay that shows the highlight of the selected body area above the figure; it is cleared
	 * in onStart.
	 */
	private ImageView layer1;
	/**
	 * Base figure image; it is also the only view whose touches are mapped to body areas.
	 */
	private ImageView layer2;
	private ImageButton btnGender;
	private ImageButton btnFlip;
	
	/**
	 * Current figure, both gender and side; every handler reads or writes it, and it is saved
	 * under the key "bodyView".
	 */
	private BODY_VIEW bodyView;
	
	/**
	 * Offsets that convert a touch in layer2 coordinates into a pixel of maskBitmap; they are
	 * valid only after createMaskBitmap has run for the current view size.
	 */
	private int mXPadding;
	private int mYPadding;
	/**
	 * Colour map for the current figure, scaled to fit layer2; it is rebuilt on every handled
	 * touch.
	 */
	private Bitmap maskBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar);
		
		layer1 = (ImageView) findViewById(R.id.layer1);
		layer2 = (ImageView) findViewById(R.id.layer2);
		btnGender = (ImageButton) findViewById(R.id.btn_avt_gender);
		btnFlip = (ImageButton) findViewById(R.id.btn_avt_flip);
		
		findViewById(R.id.btn_avt_all_symptoms).setOnClickListener(this);
		btnGender.setOnClickListener(this);
		btnFlip.setOnClickListener(this);
		// Only layer2 gets a touch listener, so taps on the highlight overlay or the buttons never
		// reach handleBodyTouch.
		layer2.setOnTouchListener(this);
		
		// default to the last saved selection
		switch(UserInterviewResult.getFromSaved(this).getGender()) {
			case FEMALE:
				bodyView = BODY_VIEW.FEMALE_FRONT;
				break;
			case MALE:
				bodyView = BODY_VIEW.MALE_FRONT;
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsService.showAvatarScreen(this);
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "symptoms_list_viewed", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted() {
				Appboy.getInstance(Avatar.this).logCustomEvent("symptoms_list_viewed");
			}
		});
		
		// default to last saved selection
		switch(UserInterviewResult.getFromSaved(this).getGender()) {
			case MALE:
				switch(bodyView) {
					case FEMALE_FRONT:
						bodyView = BODY_VIEW.MALE_FRONT;
						break;
					case FEMALE_BACK:
						bodyView = BODY_VIEW.MALE_BACK;
						break;
					default:
						break;
				}
				break;
			case FEMALE:
				switch(bodyView) {
					case MALE_FRONT:
						bodyView = BODY_VIEW.FEMALE_FRONT;
						break;
					case MALE_BACK:
						bodyView = BODY_VIEW.FEMALE_BACK;
						break;
					default:
						break;
				}
				break;
		}
		
		showBodyView();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// restore the selection
		bodyView = BODY_VIEW.valueOf(savedInstanceState.getString("bodyView"));
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The value 0L and the empty label mark the screen being shown, as opposed to the area and
		// switch events recorded later with other values.
		captureData("avatar", 0L, "", null);
		
		// Drops any highlight left from an earlier visit, so the figure comes back unselected.
		layer1.setImageDrawable(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save the selection to restore later
		outState.putString("bodyView", bodyView.toString());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		// Stays false unless a body area was hit, so a miss or any action other than ACTION_DOWN
		// is left to the view's own handling.
		boolean bHandled = false;
		
		// Only the initial press is handled, so one tap opens at most one symptoms screen even
		// though later moves of the gesture reach this listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        switch (v.getId()) {
	            case R.id.layer2:
	            	bHandled = handleBodyTouch(v, event);
	                break;
	            default:
	                break;
	        }
		}
		
		return bHandled;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_avt_all_symptoms:
				// show all symptoms screen, and remove activity from backstack on the way.
				Intent intent = new Intent(this, SymptomsView.class);
				// CLEAR_TOP removes any activities above an existing SymptomsView in the task, and
				// finish() removes this screen too, so Back from the symptoms list does not return
				// here.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.putExtra("sessionId", mSessionId);
				startActivity(intent);	
				finish();
				break;
			case R.id.btn_avt_gender:
				// Swaps gender but keeps the side. Female targets are recorded with 1L and male
				// targets with 0L. The choice is saved through UserInterviewResult, so onCreate
				// and onResume use it on the next visit.
				switch (bodyView) {
					case MALE_FRONT:
						bodyView = BODY_VIEW.FEMALE_FRONT;
						captureData("avatar", 1L, "switched_to_female_front", null);
						UserInterviewResult.saveGender(this, UserInterviewResult.GENDER.FEMALE);
						break;
					case MALE_BACK:
						bodyView = BODY_VIEW.FEMALE_BACK;
						captureData("avatar", 1L, "switched_to_female_back", null);
						UserInterviewResult.saveGender(this, UserInterviewResult.GENDER.FEMALE);
						break;
					case FEMALE_FRONT:
						bodyView = BODY_VIEW.MALE_FRONT;
						captureData("avatar", 0L, "switched_to_male_front", null);
						UserInterviewResult.saveGender(this, UserInterviewResult.GENDER.MALE);
						break;
					case FEMALE_BACK:
						bodyView = BODY_VIEW.MALE_BACK;
						captureData("avatar", 0L, "switched_to_male_back", null);
						UserInterviewResult.saveGender(this, UserInterviewResult.GENDER.MALE);
						break;
	 		}
				
				// notify analytics of gender change
				AnalyticsService.trackAvatarChangeGender(this,
						((bodyView == BODY_VIEW.MALE_FRONT) || (bodyView == BODY_VIEW.MALE_BACK)) ? "male" : "female");
				
				showBodyView();
				break;
			case R.id.btn_avt_flip:
				// Swaps the side and keeps the gender. Any state other than the three named ones,
				// which here is MALE_FRONT, goes to MALE_BACK. Every flip is recorded with 1L.
				if (bodyView == BODY_VIEW.FEMALE_BACK) {
					bodyView = BODY_VIEW.FEMALE_FRONT;
					captureData("avatar", 1L, "switched_to_female_front", null);
				} else if (bodyView == BODY_VIEW.FEMALE_FRONT) {
					bodyView = BODY_VIEW.FEMALE_BACK;
					captureData("avatar", 1L, "switched_to_female_back", null);
				} else if (bodyView == BODY_VIEW.MALE_BACK) {
					bodyView = BODY_VIEW.MALE_FRONT;
					captureData("avatar", 1L, "switched_to_male_front", null);
				} else {
					bodyView = BODY_VIEW.MALE_BACK;
					captureData("avatar", 1L, "switched_to_male_back", null);
				}
				
				// notify analytics of front/back change
				AnalyticsService.trackAvatarRotate(this,
						((bodyView == BODY_VIEW.MALE_BACK) || (bodyView == BODY_VIEW.FEMALE_BACK)) ? "back" : "front");
				
				showBodyView();
				
				break;
		}
	}
	
	/**
	 * Clears the highlight and shows the male front drawable; only the default branch of
	 * handleBodyTouch calls it.
	 */
	private void resetImages() {
		
		layer1.setImageDrawable(null);
		layer2.setImageDrawable(getResources().getDrawable(R.drawable.avt_male));
	}
	
	/**
	 * Sets only the base figure on layer2 to match bodyView; the highlight on layer1 is left as it
	 * is.
	 */
	private void showBodyView() {
		
		switch (bodyView) {
			case MALE_FRONT:
				 layer2.setImageDrawable(getResources().getDrawable(R.drawable.avt_male));
				break;
			case MALE_BACK:
				layer2.setImageDrawable(getResources().getDrawable(R.drawable.avt_male_back));
				break;
			case FEMALE_FRONT:
				 layer2.setImageDrawable(getResources().getDrawable(R.drawable.avt_female));
				break;
			case FEMALE_BACK:
				layer2.setImageDrawable(getResources().getDrawable(R.drawable.avt_female_back));
				break;
		}
	}
	
	/**
	 * Decodes the colour map and scales it with its aspect ratio kept, so that it fits layer2 the
	 * same way a centred, aspect-preserving picture would. It needs layer2 to be laid out already,
	 * because it reads the view's width and height. If the view is relatively wider than the
	 * bitmap, the height limits the size; otherwise the width does. Example: layer2 is 1000x1600
	 * and the bitmap is 500x1000. The view ratio is 0.625 and the bitmap ratio is 0.5, so the
	 * height fits, the scale is 1.6 and the result is 800x1600.
	 */
	private void createMaskBitmap(int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		
		//ensure the mask image is sized to match
		double scale = 1;
		if (((double)layer2.getWidth() / (double) layer2.getHeight()) > ((double) bitmap.getWidth() / (double) bitmap.getHeight())) {
			// fit to layer2 height
			scale = (double) layer2.getHeight() / (double) bitmap.getHeight();
		} else {
			// fit to layer2 width
			scale = (double) layer2.getWidth() / (double) bitmap.getWidth();
		}
		
		// Filtering is off (false), so pixels are copied rather than blended. Blending would mix
		// neighbouring region colours at the borders and produce values that match no case in
		// handleBodyTouch.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(((double)bitmap.getWidth()) * scale), (int)(((double)bitmap.getHeight()) * scale), false);
		
		// get padding variables
		mXPadding = -(layer2.getWidth() - bitmap.getWidth()) / 2;
		mYPadding = -(layer2.getHeight() - bitmap.getHeight()) / 2;
		
		maskBitmap = bitmap;
	}
	
	/**
	 * The mask is rebuilt for the current figure before the offsets are used. The offsets and
	 * maskBitmap depend on which map was decoded, so the order must stay the same. Each branch
	 * then checks bounds, reads one pixel and compares it with that figure's fixed colour values.
	 * Male figures pass gender 1 to showSymptoms and female figures pass 2. Front and back use the
	 * same area ids for shared parts such as head "1" and legs "17".
	 */
	private synchronized boolean handleBodyTouch(View v, MotionEvent eventLayer2) {
		boolean bReturn = false;
		
		// get touched pixel
		int x = (int)eventLayer2.getX();
		int y = (int)eventLayer2.getY();
	
		int maskX = 0;
		int maskY = 0;
		int maskColor = 0;
				
		switch (bodyView) {
			case MALE_FRONT:
				
				createMaskBitmap(R.drawable.avt_male_map);
				
				maskX = x + mXPadding;
				maskY = y + mYPadding;
				
				// Touches in the border around the centred map fall outside the bitmap. getPixel
				// throws for coordinates out of range, so these return false before it is called.
				if (maskX < 0 || maskY < 0 || maskX >= maskBitmap.getWidth() || maskY >= maskBitmap.getHeight()) {
					break;
				}
										
				// compare color at touched location to known body section colours
				maskColor = maskBitmap.getPixel(maskX, maskY);
				
				// A pixel colour not listed here, such as background between regions, selects
				// nothing and leaves bReturn false.
				switch (maskColor) {
					case -1: // head
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_head));
						// The numeric area id passed to captureData matches the string id passed
						// to showSymptoms in every case.
						captureData("avatar", 1L, "", null);
						showSymptoms("1", getString(R.string.head), 1);
						bReturn = true;
						break;
					case -2: // neck
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_neck));
						captureData("avatar", 2L, "", null);
						showSymptoms("2", getString(R.string.neck), 1);
						bReturn = true;
						break;
					case -3: // chest
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_chest));
						captureData("avatar", 7L, "", null);
						showSymptoms("7", getString(R.string.chest), 1);
						bReturn = true;
						break;
					case -4: // shoulders
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_shoulders));
						captureData("avatar", 10L, "", null);
						showSymptoms("10", getString(R.string.shoulders), 1);
						bReturn = true;
						break;
					case -5: // arms
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_arms));
						captureData("avatar", 11L, "", null);
						showSymptoms("11", getString(R.string.arms), 1);
						bReturn = true;
						break;
					case -6: // hands
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_hands));
						captureData("avatar", 12L, "", null);
						showSymptoms("12", getString(R.string.hands), 1);
						bReturn = true;
						break;
					case -7: // abdomen
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_abdomen));
						captureData("avatar", 13L, "", null);
						showSymptoms("13", getString(R.string.abdomen), 1);
						bReturn = true;
						break;
					case -8: // hips
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_hips));
						captureData("avatar", 15L, "", null);
						showSymptoms("15", getString(R.string.hips), 1);
						bReturn = true;
						break;
					case -9: // pelvis
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_pelvis));
						captureData("avatar", 14L, "", null);
						showSymptoms("14", getString(R.string.pelvis), 1);
						bReturn = true;
						break;
					case -10: // legs
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_legs));
						captureData("avatar", 17L, "", null);
						showSymptoms("17", getString(R.string.legs), 1);
						bReturn = true;
						break;
					case -11: // feet
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_front_sel_feet));
						captureData("avatar", 18L, "", null);
						showSymptoms("18", getString(R.string.feet), 1);
						bReturn = true;
						break;	
				}
				
				break;
			case MALE_BACK:
				
				// The back map uses its own colour values, which are distinct from the front ones,
				// and adds back, lower back and buttocks in place of chest, abdomen and pelvis.
				createMaskBitmap(R.drawable.avt_male_back_map);
				
				maskX = x + mXPadding;
				maskY = y + mYPadding;
				
				if (maskX < 0 || maskY < 0 || maskX >= maskBitmap.getWidth() || maskY >= maskBitmap.getHeight()) {
					break;
				}
										
				// compare color at touched location to known body section colours
				maskColor = maskBitmap.getPixel(maskX, maskY);
				
				switch (maskColor) {
					case -21: // head
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_head));
						showSymptoms("1", getString(R.string.head), 1);
						captureData("avatar", 1L, "", null);
						bReturn = true;
						break;
					case -22: // neck
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_neck));
						captureData("avatar", 2L, "", null);
						showSymptoms("2", getString(R.string.neck), 1);
						bReturn = true;
						break;
					case -23: // back
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_back));
						captureData("avatar", 8L, "", null);
						showSymptoms("8", getString(R.string.back), 1);
						bReturn = true;
						break;
					case -24: // shoulders
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_shoulders));
						captureData("avatar", 10L, "", null);
						showSymptoms("10", getString(R.string.shoulders), 1);
						bReturn = true;
						break;
					case -25: // arms
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_arms));
						captureData("avatar", 11L, "", null);
						showSymptoms("11", getString(R.string.arms), 1);
						bReturn = true;
						break;
					case -26: // hands
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_hands));
						captureData("avatar", 12L, "", null);
						showSymptoms("12", getString(R.string.hands), 1);
						bReturn = true;
						break;
					case -27: // lower back
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_lower_back));
						captureData("avatar", 9L, "", null);
						showSymptoms("9", getString(R.string.lower_back), 1);
						bReturn = true;
						break;
					case -28: // hips
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_hips));
						captureData("avatar", 15L, "", null);
						showSymptoms("15", getString(R.string.hips), 1);
						bReturn = true;
						break;
					case -29: // buttocks
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_buttocks));
						captureData("avatar", 16L, "", null);
						showSymptoms("16", getString(R.string.buttocks), 1);
						bReturn = true;
						break; 
					case -30: // legs
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_legs));
						captureData("avatar", 17L, "", null);
						showSymptoms("17", getString(R.string.legs), 1);
						bReturn = true;
						break;
					case -31: // feet
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_m_back_sel_feet));
						captureData("avatar", 18L, "", null);
						showSymptoms("18", getString(R.string.feet), 1);
						bReturn = true;
						break;	
				}
				
				break;
			case FEMALE_FRONT:
				
				// The female maps follow the same area layout as the male ones, with their own
				// colour values. The gender argument 2 tells BodyAreaSymptoms which figure was
				// tapped.
				createMaskBitmap(R.drawable.avt_f_map);
				
				maskX = x + mXPadding;
				maskY = y + mYPadding;
				
				if (maskX < 0 || maskY < 0 || maskX >= maskBitmap.getWidth() || maskY >= maskBitmap.getHeight()) {
					break;
				}
										
				// compare color at touched location to known body section colours
				maskColor = maskBitmap.getPixel(maskX, maskY);
				
				switch (maskColor) {
					case -39: // head
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_head));
						captureData("avatar", 1L, "", null);
						showSymptoms("1", getString(R.string.head), 2);
						bReturn = true;
						break;
					case -40: // neck
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_neck));
						captureData("avatar", 2L, "", null);
						showSymptoms("2", getString(R.string.neck), 2);
						bReturn = true;
						break;
					case -41: // chest
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_chest));
						captureData("avatar", 7L, "", null);
						showSymptoms("7", getString(R.string.chest), 2);
						bReturn = true;
						break;
					case -42: // shoulders
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_shoulders));
						captureData("avatar", 10L, "", null);
						showSymptoms("10", getString(R.string.shoulders), 2);
						bReturn = true;
						break;
					case -43: // arms
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_arms));
						captureData("avatar", 11L, "", null);
						showSymptoms("11", getString(R.string.arms), 2);
						bReturn = true;
						break;
					case -44: // hands
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_hands));
						captureData("avatar", 12L, "", null);
						showSymptoms("12", getString(R.string.hands), 2);
						bReturn = true;
						break;
					case -45: // abdomen
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_abdomen));
						captureData("avatar", 13L, "", null);
						showSymptoms("13", getString(R.string.abdomen), 2);
						bReturn = true;
						break;
					case -46: // hips
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_hips));
						captureData("avatar", 15L, "", null);
						showSymptoms("15", getString(R.string.hips), 2);
						bReturn = true;
						break;
					case -47: // pelvis
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_pelvis));
						captureData("avatar", 14L, "", null);
						showSymptoms("14", getString(R.string.pelvis), 2);
						bReturn = true;
						break;
					case -48: // legs
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_legs));
						captureData("avatar", 17L, "", null);
						showSymptoms("17", getString(R.string.legs), 2);
						bReturn = true;
						break;
					case -49: // feet
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_front_sel_feet));
						captureData("avatar", 18L, "", null);
						showSymptoms("18", getString(R.string.feet), 2);
						bReturn = true;
						break;	
				}
				
				break;
			case FEMALE_BACK:
				
				// Same flow as the other three figures: decode and scale, check bounds, read the
				// pixel, then highlight, record and open the area.
				createMaskBitmap(R.drawable.avt_f_back_map);
				
				maskX = x + mXPadding;
				maskY = y + mYPadding;
				
				if (maskX < 0 || maskY < 0 || maskX >= maskBitmap.getWidth() || maskY >= maskBitmap.getHeight()) {
					break;
				}
										
				// compare color at touched location to known body section colours
				maskColor = maskBitmap.getPixel(maskX, maskY);
				
				switch (maskColor) {
					case -59: // head
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_head));
						captureData("avatar", 1L, "", null);
						showSymptoms("1", getString(R.string.head), 2);
						bReturn = true;
						break;
					case -60: // neck
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_neck));
						captureData("avatar", 2L, "", null);
						showSymptoms("2", getString(R.string.neck), 2);
						bReturn = true;
						break;
					case -61: // back
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_back));
						captureData("avatar", 8L, "", null);
						showSymptoms("8", getString(R.string.back), 2);
						bReturn = true;
						break;
					case -62: // shoulders
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_shoulders));
						captureData("avatar", 10L, "", null);
						showSymptoms("10", getString(R.string.shoulders), 2);
						bReturn = true;
						break;
					case -63: // arms
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_arms));
						captureData("avatar", 11L, "", null);
						showSymptoms("11", getString(R.string.arms), 2);
						bReturn = true;
						break;
					case -64: // hands
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_hands));
						captureData("avatar", 12L, "", null);
						showSymptoms("12", getString(R.string.hands), 2);
						bReturn = true;
						break;
					case -65: // lower back
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_lower_back));
						captureData("avatar", 9L, "", null);
						showSymptoms("9", getString(R.string.lower_back), 2);
						bReturn = true;
						break;
					case -66: // hips
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_hips));
						captureData("avatar", 15L, "", null);
						showSymptoms("15", getString(R.string.hips), 2);
						bReturn = true;
						break;
					case -67: // buttocks
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_buttocks));
						captureData("avatar", 16L, "", null);
						showSymptoms("16", getString(R.string.buttocks), 2);
						bReturn = true;
						break;
					case -68: // legs
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_legs));
						captureData("avatar", 17L, "", null);
						showSymptoms("17", getString(R.string.legs), 2);
						bReturn = true;
						break;
					case -69: // feet
						layer1.setImageDrawable(getResources().getDrawable(R.drawable.avt_f_back_sel_feet));
						captureData("avatar", 18L, "", null);
						showSymptoms("18", getString(R.string.feet), 2);
						bReturn = true;
						break;	
				}

				break;
			// Each of the four constants has its own case above, so this branch runs only for a
			// value outside them.
			default:
				resetImages();
				break;
		}
		
		return bReturn;
	}

	/**
	 * The four figures a user can reach with the gender and flip buttons. The constant names are
	 * written to and read from the saved instance state.
	 */
	public enum BODY_VIEW {
		MALE_FRONT, MALE_BACK, FEMALE_FRONT, FEMALE_BACK
	}
	
	/**
	 * Launches new activity to show the symptoms of a body area.
	 * 
	 * @param symptomParts String
	 * @param symptomHeader String
	 * @param gender Integer
	 */
	public void showSymptoms(final String symptomParts, String symptomHeader, int gender) {
		/*
		 * Intent to open the body area symptoms screen
		 */
		final Intent intent = new Intent(this, BodyAreaSymptoms.class);
		intent.putExtra("bodyAreas", symptomParts);
		intent.putExtra("bodyAreaName", symptomHeader);
		intent.putExtra("gender", gender);
		
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "symptom_search", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted() {
				Appboy.getInstance(Avatar.this).logCustomEvent("symptom_search");
				((MyApplication) getApplication()).getDefaultTracker().send(
						new HitBuilders.EventBuilder()
								.setCategory("Tags")
								.setAction("symptom_search")
								.build());
				// The activity is started inside the callback, after the event has been logged, so
				// the symptoms screen opens only when the wrapper calls
				// onCustomLogWithOptionalTestingSupportCompleted. That is why intent is declared
				// final.
				startActivity(intent);
			}
		});
	}


}

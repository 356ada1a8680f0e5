/*
 * A pull-down shelf view whose height slides between a closed size and an opened size, and which
 * collects gender, age range and answers to follow-up symptoms. The constructor inflates the
 * layout and wires the spinner and slider, and onLayout records the base heights. Touches drive a
 * small state machine: a tap or release starts an AnimationThread that posts height changes back
 * through mHandler, while dragging resizes the view directly. setNextSymptoms and setHasInternet
 * keep mOpenedContentHeight in step with the rows they add or remove. The registered listener
 * hears of state, gender, age-range and answer changes.
 */
package com.lornetra.talriLia.view.symptom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.model.UserInterviewResult.AGE_RANGE;
import com.lornetra.talriLia.model.UserInterviewResult.GENDER;
import com.lornetra.talriLia.view.symptom.NextSymptomView.OnAnswerChangeListener;

import java.util.ArrayList;
import java.util.List;

public class MultisymptomShelf extends RelativeLayout {
	/**
	 * Vertical movement in pixels a press must exceed before a closed or opened shelf switches to
	 * DRAGGING; smaller movement followed by a release acts as a tap that toggles the shelf.
	 */
	private static final float DRAG_DISTANCE_THRESH = 10f;
	private TextView mSymptomNameText;
	private boolean mHasInternet;
	private TextView mAdditionalAskText;
	private View mHandle;
	Spinner mGenderSpinner;
	GENDER mGender;
	SeekBar mAgeSlider;
	TextView mAgeText;
	AGE_RANGE mAgeRange;
	/**
	 * These three heights are captured in onLayout only while still zero, so zero means "not
	 * measured yet"; the opened height is later adjusted by setNextSymptoms and setHasInternet.
	 */
	int mClosedContentHeight;
	int mOpenedContentHeight;
	int mHandleHeight;
	private View mClosedContent;
	private View mOpenedContent;
	private ArrayList<Symptom> mNextSymptoms;
	LinearLayout mAdditionalSymptomHolder;
	SHELF_STATE mShelfState;
	/**
	 * Y of the last down event, and while DRAGGING also of the last move, so each move adds only
	 * the distance since the previous event.
	 */
	float mDownLocation;
	MultisymptomShelfListener mMultisymptomShelfListener;
	Handler mHandler;
	private AnimationThread mAnimationThread;
	private ProgressBar mProgressBar;
	private TextView mNoInternetText;
	/**
	 * Sign of the most recent drag move: 1 means the finger moved down and the shelf grew, -1
	 * means it moved up; the release uses it to decide between opening and closing.
	 */
	int mDragDirection;

	public enum SHELF_STATE {
		/**
		 * Only the two resting states carry click-stream text; the transitional states hold null.
		 */
		CLOSED("close"), OPENED("open"), OPENING(null), CLOSING(null), DRAGGING(null);
		public final String CLICKSTREAM_TEXT;

		private SHELF_STATE(String clickstreamText) {
			this.CLICKSTREAM_TEXT = clickstreamText;
		}
	}

	public interface MultisymptomShelfListener {
		public void onShelfStateChanged();

		public void onGenderChange();

		public void onAgeRangeChange();

		public void onSymptomAnswerChange(Symptom mSymptom, int mSymptomIndex);
	}

	public MultisymptomShelf(Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.multisymptom_shelf, this);

		mAgeSlider = (SeekBar) findViewById(R.id.ageSlider);
		mAdditionalSymptomHolder = (LinearLayout) findViewById(R.id.additionalHolder);
		mOpenedContent = findViewById(R.id.openedContent);
		mClosedContent = findViewById(R.id.closedContent);
		mNoInternetText = (TextView) findViewById(R.id.noInternetText);
		mHandle = findViewById(R.id.handle);
		mSymptomNameText = (TextView) findViewById(R.id.symptomNameText);
		mAdditionalAskText = (TextView) findViewById(R.id.additionalAskText);
		mGenderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		mAgeText = (TextView) findViewById(R.id.ageText);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		mAgeSlider.setProgress(1);
		mAgeSlider.setOnSeekBarChangeListener(mSeekBarChangeListener);

		List<String> spinnerStrings = new ArrayList<String>();
		// Items are added in GENDER declaration order, so spinner position i matches
		// GENDER.values()[i], which setGender relies on.
		for (GENDER gender : GENDER.values()) {
			spinnerStrings.add(gender.DISPLAY_TEXT);
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				spinnerStrings);

		mGenderSpinner.setAdapter(spinnerAdapter);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		mGenderSpinner.setOnItemSelectedListener(mOnItemSelectedListener);

		mShelfState = SHELF_STATE.CLOSED;
		if (mMultisymptomShelfListener != null)
			mMultisymptomShelfListener.onShelfStateChanged();
		// The Handler binds to the looper of the thread building the view; the animation thread
		// and touch code post layout changes and listener calls through it.
		mHandler = new Handler();
		this.setOnTouchListener(mTouchListener);
	}

	/**
	 * Maps the selected display text back to a GENDER by comparing DISPLAY_TEXT, then notifies the
	 * listener; if two values shared a text, the later one would win.
	 */
	private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
		// the spinner fires once on setup; that selection is not a user change
		private boolean ignoredFirstSelection = false;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!ignoredFirstSelection)
				ignoredFirstSelection = true;
			else {
				for (int i = 0; i < GENDER.values().length; i++) {
					if (GENDER.values()[i].DISPLAY_TEXT.equals(mGenderSpinner.getSelectedItem())) {
						mGender = GENDER.values()[i];
					}
				}
				if (mMultisymptomShelfListener != null) {
					mMultisymptomShelfListener.onGenderChange();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Maps slider progress to an AGE_RANGE by rounding to the nearest segment; with a max of 100
	 * and four ranges, progress 60 gives 0.6 × 3 = 1.8, which rounds to segment 2.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		private float ticksPerSegment;
		private int segmentNumber;
		boolean ignoredFirstSelection;
		boolean manipulating;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (ticksPerSegment == 0)
				ticksPerSegment = seekBar.getMax() / (AGE_RANGE.values().length - 1);
			segmentNumber = Math.round(((float) progress / (float) seekBar.getMax()) * (AGE_RANGE.values().length - 1));
			mAgeRange = AGE_RANGE.values()[segmentNumber];
			String ageText = mAgeRange.AGE_RANGE_TEXT;
			mAgeText.setText(ageText);
			if (!ignoredFirstSelection)
				ignoredFirstSelection = true;
			else {
				// While the thumb is held, only the label updates; the listener is told once,
				// after onStopTrackingTouch snaps the slider.
				if (!manipulating && mMultisymptomShelfListener != null)
					mMultisymptomShelfListener.onAgeRangeChange();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			manipulating = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			manipulating = false;
			// snap the slider to the nearest age range segment
			int nearestProgressPoint = (int) (segmentNumber * ticksPerSegment);
			// Setting the progress to the value it already has fires no change callback, so the
			// change is reported by a direct call here, now that manipulating is false.
			if (seekBar.getProgress() == nearestProgressPoint)
				this.onProgressChanged(seekBar, nearestProgressPoint, true);
			seekBar.setProgress(nearestProgressPoint);
		}

	};
	private OnAnswerChangeListener mAnswerChangeListener = new OnAnswerChangeListener() {
		@Override
		public void onAnswerChange(NextSymptomView mNextSymptomView) {
			// The row's index in the holder matches its symptom's index in mNextSymptoms, because
			// setNextSymptoms adds exactly one row per symptom in list order.
			int viewPosition = mAdditionalSymptomHolder.indexOfChild(mNextSymptomView);
			if (mMultisymptomShelfListener != null)
				mMultisymptomShelfListener.onSymptomAnswerChange(mNextSymptomView.getSymptom(), viewPosition);
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Heights are read on the first layout that runs; once the closed height is known, the
		// shelf is collapsed to closed plus handle.
		if (mHandleHeight == 0)
			mHandleHeight = mHandle.getHeight();
		if (mOpenedContentHeight == 0)
			mOpenedContentHeight = mOpenedContent.getHeight();
		if (mClosedContentHeight == 0) {
			mClosedContentHeight = mClosedContent.getHeight();
			closeShelf(false);
		}

		// Opened content shows as soon as the view is taller than closed plus handle; with closed
		// 80 and handle 20, a drag height of 101 already shows it.
		if (b - t > mClosedContentHeight + mHandleHeight) {
			mOpenedContent.setVisibility(VISIBLE);
			mClosedContent.setVisibility(INVISIBLE);
		} else {
			mClosedContent.setVisibility(VISIBLE);
			mOpenedContent.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Only real transitions change heights. Going online swaps the no-internet text's height for
	 * the ask text's and re-applies an opened shelf. Going offline also subtracts every symptom
	 * row, measured unconstrained, removes the rows, and animates an opened shelf closed.
	 */
	public void setHasInternet(boolean hasInternet) {
		if (!mHasInternet && hasInternet) {
			mOpenedContentHeight -= mNoInternetText.getHeight();
			mOpenedContentHeight += mAdditionalAskText.getHeight();
			if (mShelfState == SHELF_STATE.OPENED)
				openShelf(false);
		}
		if (mHasInternet && !hasInternet) {
			mOpenedContentHeight += mNoInternetText.getHeight();
			mOpenedContentHeight -= mAdditionalAskText.getHeight();
			for (int i = 0; i < mAdditionalSymptomHolder.getChildCount(); i++) {
				View v = mAdditionalSymptomHolder.getChildAt(i);
				v.measure(0, 0);
				mOpenedContentHeight -= v.getMeasuredHeight();
			}
			mAdditionalSymptomHolder.removeAllViews();
			if (mShelfState == SHELF_STATE.OPENED)
				closeShelf(true);
		}
		mHasInternet = hasInternet;
		mNoInternetText.setVisibility(hasInternet ? GONE : VISIBLE);
		mAdditionalSymptomHolder.setVisibility(hasInternet ? VISIBLE : GONE);
		mAdditionalAskText.setVisibility(hasInternet ? VISIBLE : GONE);

	}

	public void openShelf(boolean animate) {
		// Any running animation is told to stop before a new one starts; the old thread leaves its
		// loop at its next check.
		if (animate) {
			if (mAnimationThread != null)
				mAnimationThread.kill();
			mAnimationThread = new AnimationThread(1);
			mAnimationThread.start();
		} else {
			ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
			layoutParams.height = mOpenedContentHeight + mHandleHeight;
		}
	}

	public void closeShelf(boolean animate) {
		if (animate) {
			if (mAnimationThread != null)
				mAnimationThread.kill();
			mAnimationThread = new AnimationThread(-1);
			mAnimationThread.start();
		} else {
			ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
			layoutParams.height = mClosedContentHeight + mHandleHeight;
			this.setLayoutParams(layoutParams);
		}
	}

	public SHELF_STATE getShelfState() {
		return mShelfState;
	}

	public void setSymtomName(String name) {
		// The symptom name is shown after a fixed prefix.
		mSymptomNameText.setText("Viewing Possible Causes of " + name);
	}

	/**
	 * mGender changes at once so getGender reflects the call, while the spinner selection is
	 * posted to run later; that selection then reaches mOnItemSelectedListener, which reports it
	 * to the listener unless it is the spinner's first selection.
	 */
	public void setGender(final GENDER gender) {
		mGender = gender;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < GENDER.values().length; i++) {
					if (gender == GENDER.values()[i]) {
						mGenderSpinner.setSelection(i);
						break;
					}
				}
			}
		});
	}

	public GENDER getGender() {
		return mGender;
	}

	/**
	 * The target progress is the range's index times the same integer ticks per segment that
	 * onStopTrackingTouch snaps to; with a max of 100 and four ranges, index 2 gives 2 × 33 = 66.
	 */
	public void setAgeRange(AGE_RANGE ageRange) {
		mAgeRange = ageRange;
		int nearestProgressPoint = 0;
		for (int i = 0; i < AGE_RANGE.values().length; i++) {
			if (AGE_RANGE.values()[i] == ageRange) {
				nearestProgressPoint = i;
				break;
			}
		}

		nearestProgressPoint = (int) ((float) nearestProgressPoint * (mAgeSlider.getMax() / (AGE_RANGE
				.values().length - 1)));

		final int progress = nearestProgressPoint;
		// The posted setProgress runs through mSeekBarChangeListener, which updates the label and
		// may notify the listener.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mAgeSlider.setProgress(progress);
			}
		});
	}

	public AGE_RANGE getAgeRange() {
		return mAgeRange;
	}

	public ArrayList<Symptom> getNextSymptoms() {
		return mNextSymptoms;
	}

	/**
	 * Old rows are measured before removal, and one right-aligned NextSymptomView is built per new
	 * symptom; the opened height then moves by the difference, so two old 40 px rows replaced by
	 * three add 40 px. A null list is treated as empty.
	 */
	public void setNextSymptoms(ArrayList<Symptom> nextSymptoms) {
		mNextSymptoms = nextSymptoms;
		int oldChildrenHeight = 0;
		for (int i = 0; i < mAdditionalSymptomHolder.getChildCount(); i++) {
			View v = mAdditionalSymptomHolder.getChildAt(i);
			v.measure(0, 0);
			oldChildrenHeight += v.getMeasuredHeight();
		}

		mAdditionalSymptomHolder.removeAllViews();

		int newChildrenHeight = 0;
		if (nextSymptoms != null) {
			for (Symptom symptom : nextSymptoms) {
				NextSymptomView v = new NextSymptomView(this.getContext());
				v.setNextSymptom(symptom);
				v.measure(0, 0);
				newChildrenHeight += v.getMeasuredHeight();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				mAdditionalSymptomHolder.addView(v, lp);
				// Each row reports answer changes through mAnswerChangeListener, which adds the
				// row's position.
				v.setOnAnswerChangeListener(mAnswerChangeListener);
			}
		}

		if (nextSymptoms == null || nextSymptoms.size() == 0)
			mAdditionalAskText.setText(this.getContext().getText(R.string.symptom_multi_shelf_no_additional));
		else
			mAdditionalAskText.setText(this.getContext().getText(R.string.symptom_multi_shelf_also_have));
		mOpenedContentHeight += newChildrenHeight;
		mOpenedContentHeight -= oldChildrenHeight;
	}

	public void setMultisymptomShelfListener(MultisymptomShelfListener multisymptomShelfListener) {
		this.mMultisymptomShelfListener = multisymptomShelfListener;
	}

	public void showProgressIndicator(boolean show) {
		mProgressBar.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Runs off the UI thread. About every 12 ms it computes the next height for a 300 ms slide and
	 * posts it to mHandler, sets the transitional state first and the resting state last, and
	 * posts a listener notification for each. Direction 1 opens and -1 closes.
	 */
	class AnimationThread extends Thread {
		private int direction;
		private long startTime;
		/**
		 * Shared with the posted runnables, which read it when they run, so each applies whatever
		 * height is latest at that moment.
		 */
		int nextHeight;
		private boolean animating;
		private int startHeight;
		private int targetHeight;
		private final int DURATION = 300;
		private final int SLEEP = 12;

		public AnimationThread(int direction) {
			this.direction = direction;
		}

		public void kill() {
			animating = false;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis();

			final ViewGroup.LayoutParams layoutParams = MultisymptomShelf.this.getLayoutParams();
			if (direction == 1) {
				startHeight = mClosedContentHeight + mHandleHeight;
				targetHeight = mOpenedContentHeight + mHandleHeight;
				mShelfState = SHELF_STATE.OPENING;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mMultisymptomShelfListener != null)
							mMultisymptomShelfListener.onShelfStateChanged();
					}
				});
			} else {
				startHeight = mOpenedContentHeight + mHandleHeight;
				targetHeight = mClosedContentHeight + mHandleHeight;
				mShelfState = SHELF_STATE.CLOSING;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mMultisymptomShelfListener != null)
							mMultisymptomShelfListener.onShelfStateChanged();
					}
				});
			}

			animating = true;
			float deltaPerMillis = ((float) targetHeight - (float) startHeight) / DURATION;
			// start from the current height, so an interrupted animation continues smoothly
			int timeShift = (int) (((float) layoutParams.height - (float) startHeight) / deltaPerMillis);
			while (animating) {
				long currentTime = System.currentTimeMillis() + timeShift;
				long elapsedTime = currentTime - startTime;
				if (elapsedTime < DURATION) {
					// ease-in/ease-out by subtracting a sine term from the linear progress
					double time = elapsedTime - 0.7 * Math.sin(2 * Math.PI * elapsedTime / DURATION);
					nextHeight = (int) ((time) * deltaPerMillis + startHeight);
				} else {
					// Past the duration, the height lands exactly on the target and the loop ends
					// after posting it.
					nextHeight = targetHeight;
					animating = false;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						layoutParams.height = nextHeight;
						setLayoutParams(layoutParams);
					}
				});
				try {
					sleep(SLEEP);
				} catch (InterruptedException e) {
					animating = false;
					e.printStackTrace();
				}
			}

			// The resting state is set whenever the loop ends, whether it finished, was killed or
			// was interrupted.
			if (direction == -1)
				mShelfState = SHELF_STATE.CLOSED;
			else
				mShelfState = SHELF_STATE.OPENED;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mMultisymptomShelfListener != null)
						mMultisymptomShelfListener.onShelfStateChanged();
				}
			});

			super.run();
		}

	}

	/**
	 * On press, the shelf claims the gesture only below its content, on the handle strip, and only
	 * while resting. On move, it becomes DRAGGING past the threshold and then follows the finger.
	 * On release, it toggles or finishes the drag. While animating, every event returns false.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownLocation = event.getY();
				switch (mShelfState) {
				case CLOSED:
					return mDownLocation > mClosedContentHeight;
				case OPENED:
					return mDownLocation > mOpenedContentHeight;
				case DRAGGING:
					return false;
				case OPENING:
					return false;
				case CLOSING:
					return false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				switch (mShelfState) {
				case CLOSED:
					if (Math.abs(mDownLocation - event.getY()) > DRAG_DISTANCE_THRESH) {
						mShelfState = SHELF_STATE.DRAGGING;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mMultisymptomShelfListener != null)
									mMultisymptomShelfListener.onShelfStateChanged();
							}
						});
					}
					return true;
				case OPENED:
					if (Math.abs(mDownLocation - event.getY()) > DRAG_DISTANCE_THRESH) {
						mShelfState = SHELF_STATE.DRAGGING;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mMultisymptomShelfListener != null)
									mMultisymptomShelfListener.onShelfStateChanged();
							}
						});
					}
					return true;
				case DRAGGING:
					final ViewGroup.LayoutParams layoutParams = MultisymptomShelf.this.getLayoutParams();
					int layoutHeight = layoutParams.height;
					// The height grows by the incremental delta and is clamped between the closed
					// and opened totals; with closed 80, opened 300 and handle 20, a height of 310
					// plus 30 is clamped to 320.
					float yDelta = event.getY() - mDownLocation;
					mDragDirection = yDelta > 0 ? 1 : -1;
					mDownLocation = event.getY();
					layoutHeight += yDelta;
					if (layoutHeight < mClosedContentHeight + mHandleHeight)
						layoutHeight = mClosedContentHeight + mHandleHeight;
					if (layoutHeight > mOpenedContentHeight + mHandleHeight)
						layoutHeight = mOpenedContentHeight + mHandleHeight;
					final int clampedLayoutHeight = layoutHeight;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							layoutParams.height = clampedLayoutHeight;
							MultisymptomShelf.this.setLayoutParams(layoutParams);
						}
					});
					return true;
				case OPENING:
					return false;
				case CLOSING:
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (mShelfState) {
				case CLOSED:
					openShelf(true);
					return true;
				case OPENED:
					closeShelf(true);
					return true;
				case DRAGGING:
					// Releasing after a drag completes the slide in the direction of the last
					// move, whatever the current height.
					if (mDragDirection > 0)
						openShelf(true);
					else
						closeShelf(true);
					return true;
				case OPENING:
					return false;
				case CLOSING:
					return false;
				}
				break;
			}
			return false;
		}
	};

}

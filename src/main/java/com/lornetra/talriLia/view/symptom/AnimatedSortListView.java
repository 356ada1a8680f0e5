package com.lornetra.talriLia.view.symptom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes one public method that allows you to re-order and animate an existing list,
 * or add one if it hasn't been created yet.
 * 
 * To animate, just call setItemList on the same list again, but with items that have been reordered,
 * otherwise the adapter is only set once and not updated again
 * 
**/
public class AnimatedSortListView<T> extends ListView {
	private Handler mHandler = new Handler();
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();

	/**
	 * @see {@link ListView#ListView(Context, AttributeSet)}
	 */
	public AnimatedSortListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see {@link ListView#ListView(Context, AttributeSet, int)}
	 */
	public AnimatedSortListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;
	}


    /**
     * Calculates and populates an array with the heights of the current elements
     * of the list, and an array with each of their Y positions on the screen.
     * 
     * @param heightHolder Populated with the height of each element of the list.
     * @param yHolder Populated with the Y position of each element of the list.
     */
    private void calculateHeightsAndPositions(int[] heightHolder, int[] yHolder) {

        int y = 0;
        int dividerHeight = getDividerHeight();

        for(int i=0; i < heightHolder.length; i++) {
            
            // Rows are rebuilt from the adapter instead of read from children, so rows scrolled
            // off screen get a height too.
            View view = getAdapter().getView(i, null, null);
            
            view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
            
            // Each height includes the divider, so y positions are cumulative; rows of 40 and 60
            // with a divider of 1 give y = 0, 41, 102.
            heightHolder[i] = view.getMeasuredHeight() + dividerHeight;
            yHolder[i] = y;
            
            y += heightHolder[i];
        }
    }


    /**
     *
     * @param yHolder Array populated with the Y position of each element of the list.
     * @return The current scroll Y position of the ListView.
     */
    private int getListScrollY(int[] yHolder) {
    	
        int firstVisiblePosition = getFirstVisiblePosition();

        View firstVisibleView = getChildAt(0);

        // Offset is how far the first visible row's start is scrolled past the list top; getTop()
        // is zero or negative for a partly hidden row. With no children yet, the list is treated
        // as unscrolled.
        if (firstVisibleView == null)
            return 0;
        return yHolder[firstVisiblePosition] - firstVisibleView.getTop();
    }


    /**
     * Updates the visible ListView to show the correct scroll state
     * for the given scroll offset
     * 
     * @param listViewScrollY The Y scroll offset of the ListView.
     * @param yHolder The Y position for each item in the list.
     */
    private void scrollListToY(int listViewScrollY, int[] yHolder) {
    	
        for(int i=0; i < getAdapter().getCount(); i++) {
            // Picks the first row whose start lies at or below the saved offset, so the restored
            // position snaps to a row boundary rather than mid-row.
            int y = yHolder[i] - listViewScrollY;
            if(y >= 0) {
                setSelectionFromTop(i, y);
                break;
            }
        }

    }


    /**
     * Sort using the newIndexArray.
     *
     * newIndexArray[0] = 2 means the item from position
     * 0 is now at position 2.
     *
     * @param newIndexArray Array describing the new order of the array.
     * @param constructor The Constructor for the adapter that replaces the old one.
     * @param items List of items to be modified in the adapter
     * @param animationDuration The length of time in milliseconds for the animation to take before it stops.
     * 							If 0 is passed, the list will not be animated.
     * @param textViewResourceId id to be passed to the adapters constructor
     * @param animate Pass in whether you want the list to animate or not.
     */
	private void sortWithNewIndexArray(int[] newIndexArray, final Constructor<? extends ArrayAdapter<T>> constructor, final List<T> items, int animationDuration,
                                                           final int textViewResourceId, boolean animate) {

        // Sized from the adapter after getSortOrder added new items, so new rows are measured and
        // get a start position below the old ones.
        int[] heightHolder = new int[getAdapter().getCount()];
        int[] yHolder = new int[getAdapter().getCount()];

        calculateHeightsAndPositions(heightHolder, yHolder);
        final int listScrollY = getListScrollY(yHolder);

        int[] location = new int[2];
        getLocationOnScreen(location);

        final View[] views = new View[newIndexArray.length];
        int[] startYs = new int[newIndexArray.length];
        int[] endYs = new int[newIndexArray.length];

        final RelativeLayout animationHolder = new RelativeLayout(getContext());
        animationHolder.setBackgroundColor(Color.WHITE);

        mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

        mWindowParams.height = getHeight();
        mWindowParams.width = getWidth();
        mWindowParams.y = location[1];
        mWindowParams.x = 0;

        // Overlay window holding the animated copies of the rows
        mWindowManager.addView(animationHolder, mWindowParams);

        // Show dividers while animating
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int dividerHeight = getDividerHeight();
        for(int i=0; i < newIndexArray.length; i++) {
            // Dividers are drawn one divider height above each row's start, so they sit in the gap
            // left by the previous row.
            int startY = yHolder[i] - listScrollY - dividerHeight;

            // Is on screen
            boolean below = startY > getHeight();
            boolean above = startY + heightHolder[i] < 0;

            if(!below && !above) {
                ImageView divider = new ImageView(getContext());
                divider.setImageDrawable(getDivider());

                RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(getWidth(), dividerHeight);
                dividerParams.topMargin = startY;
                animationHolder.addView(divider, dividerParams);
            }

        }

        for(int i=0; i < newIndexArray.length; i++) {
        	try {
	            int startY = yHolder[i] - listScrollY;
	            // newIndexArray[i] may be past the end of yHolder for items placed after the list;
	            // that index error is caught below and the row is just not animated.
	            int endY = yHolder[newIndexArray[i]];
	
	            // when animating, the endY is relative to the current scroll position
	            if (animate)
	            	endY = endY - listScrollY;
	            
	            // Rows that start and end off screen on the same side are never visible, so no
	            // copy is made and views[i] stays null.
	            boolean bothBelow = startY > getHeight() && endY > getHeight();
	            boolean bothAbove = startY + heightHolder[i] < 0
	            && endY + heightHolder[i] < 0;
	            if(!bothBelow && !bothAbove) {
	
	                View view = getAdapter().getView(i, null, null);
	                
	                RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(getWidth(), heightHolder[i]);
	                params.topMargin = startY;
	                animationHolder.addView(view, params);
	
	                views[i] = view;
	
	                startYs[i] = startY;
	                endYs[i] = endY;
	
	            }
        	} catch (IndexOutOfBoundsException e) {
        		e.printStackTrace();
        	}

        }
        // The overlay now covers the list, so the real list is set back to the old scroll position
        // behind it before the new adapter arrives.
        if (animate)
        	// list should start off at old scroll position.
        	scrollListToY(listScrollY, yHolder);

        // The adapter swap is posted for animationDuration, the same length as the animation, so
        // the real list is replaced about when the copies reach their end positions.
        new AnimationThread(views, startYs, endYs, animationHolder, animationDuration).start();
        // Create the new adapter with the new order once the animation is over
        mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {			
				// create the new adapter
		        createAdapter(constructor, items, textViewResourceId);				
			}
		}, animationDuration);
	}
	
	/**
	 * creates an adapter using the passed in constructor and sets it as the list's adapter
	 * @param constructor Constructor used to instantiate the adapter
	 * @param items Items for the adapter
	 * @param textViewResourceId
	 */
	@SuppressWarnings("unchecked")
	final void createAdapter(Constructor<? extends ArrayAdapter<T>> constructor, List<T> items, int textViewResourceId)
	{
		try {

			if (!(items instanceof ArrayList))
				items = new ArrayList<T>(items);

			// The adapter is constructed twice; only the second instance is set on the list.
			constructor.newInstance(getContext(), textViewResourceId, items);
			
			ArrayAdapter<T> adapter = constructor.newInstance(
			        getContext(), textViewResourceId, items);
			
			// Calls the superclass directly because this class's setAdapter always throws.
			super.setAdapter(adapter);
			
		
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	private Constructor<? extends ArrayAdapter<T>> getAdapterConstructor(Class<? extends ArrayAdapter<T>> adapterType)
	{
		Constructor<? extends ArrayAdapter<T>> constructor;
		try {
			// Looks up a public (Context, int, ArrayList) constructor; a constructor declared with
			// List or any other parameter types is not found.
			constructor = adapterType.getConstructor(Context.class, int.class, ArrayList.class);
			
			if (constructor == null)
				throw new RuntimeException("adapterType must have a visible constructor with parameters (Context, int, ArrayList<T>)");
		
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new RuntimeException("adapterType must have a visible constructor with parameters (Context, int, ArrayList<T>)");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new RuntimeException("adapterType must have a visible constructor with parameters (Context, int, ArrayList<T>)");
		}
		
		return constructor;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Blocks outside callers so the adapter is only ever built through setItemList and
		// createAdapter.
		throw new RuntimeException("Incorrect usage. Use setItemList() instead");
	}
	
    /**
     * Sort the items as needed
     * Animate them if needed
     *
     * @param items List of items to be modified in the adapter
     * @param adapterType Class the constructor is to
     * @param animationDuration The length of time in milliseconds for the animation to take before it stops.
     * @param textViewResourceId id to be passed to the adapters constructor
     * @param animate Pass in whether to animate musical chairs or not
     */
	@SuppressWarnings("unchecked")
	public void setItemList(List<T> items, Class<? extends ArrayAdapter<T>> adapterType, int animationDuration, int textViewResourceId, boolean animate){

		Constructor<? extends ArrayAdapter<T>> constructor = getAdapterConstructor(adapterType);
		
		ArrayAdapter<T> adapter = (ArrayAdapter<T>)getAdapter();
		
		// if the adapter hasn't been created yet, create it and don't animate sorting
		if	(adapter == null || adapter.getCount() == 0)
		{
			createAdapter(constructor, items, textViewResourceId);
		}
		else
		{
			int[] sortOrder = getSortOrder(items, adapter);
			sortWithNewIndexArray(sortOrder, constructor, items, animationDuration, textViewResourceId, animate);
		}
 		
	}
	
    /**
     * Add any missing items to the adapter, and build an array of the sort order for items.
     * Items that are no longer present are placed after all the items of the list.
     *
     * @param items List of items to be modified in the adapter
     * @param adapter
     */
	private int[] getSortOrder(List<T> items, ArrayAdapter<T> adapter) {
		// add any of the items from the param to the adapter that aren't there yet
		for (T item : items)
		{
			int i = 0;
	        boolean newItem = false;
	        for (; i < adapter.getCount(); i++)
	        {
	        	// A match means the item is already in the adapter; the flag name is the opposite
	        	// of its meaning.
	        	if (item.equals(adapter.getItem(i)))
	        	{
	        		newItem = true;
	        		break;
	        	}
	        }
	        
	        // add the item to the adapter so that we can sort it
	        if (newItem == false)
	        	adapter.add(item);
		}
		
		// build the new index array for the new item order
		int[] newIndexArray = new int[adapter.getCount()];
		int count = 0;
		
		for (int i = 0; i < newIndexArray.length; i++)
        {
        	T adapterItem = adapter.getItem(i);
        	boolean newItem = false; 

        	for (int j = 0; j < items.size(); j++)
        	{
        		if (items.get(j).equals(adapterItem)) // found it
        		{
        			newIndexArray[i] = j;
		        	newItem = true;
		        	break;
        		}
        	}
        	
	        // item is no longer in the list, move it to the end
        	if (newItem == false)
        	{
        		// Items no longer present get indexes past the new list, in adapter order: with 3
        		// new items, the first two dropped items get 3 and 4.
        		newIndexArray[i] = items.size() + count;
        		count++;
        	}
        		
        	
        }
		return newIndexArray;
	}

	class AnimationThread extends Thread {
		
		View[] mViews;
		private int[] mStartYs;
		private int[] mEndYs;
		private int mAnimationDuration;
		RelativeLayout mAnimationHolder;
		//Time to wait before moving to next frame.
		private final int SLEEP = 12;
		private boolean animating;
		
		public AnimationThread(View[] views, int[] startYs, int[] endYs, RelativeLayout animationHolder, int animationDuration)
		{
			mStartYs = startYs;
			mEndYs = endYs;
			mViews = views;
			mAnimationHolder = animationHolder;
			mAnimationDuration = animationDuration;
		}
		
		@Override
		public void run() {
			
			long startTime = System.currentTimeMillis();
			long currentTime = System.currentTimeMillis();
			final int[] nextYs = new int[mViews.length];
			int[] scrollance = new int[mViews.length];
			float[] perMSScrollance = new float[mViews.length];
	
			//Calculate the rates of movement.
			for(int i = 0; i < mViews.length; i++) {
				if(mViews[i] != null) {

					scrollance[i] = mEndYs[i] - mStartYs[i];
					// Rate in pixels per millisecond; a duration of 0 divides by zero, though the
					// loop then goes straight to the end positions.
					perMSScrollance[i] = (float)scrollance[i] / mAnimationDuration;

				}
			}

			//Loop as long as the duration of the animation hasn't been met.
			animating = true;
			
			while(animating) {

				currentTime = System.currentTimeMillis();
				long currentOffset = currentTime - startTime;

				boolean finishing = false;
				if(currentOffset < mAnimationDuration) {
					//A sine curve is used to get non-linear movement.
					double timeScrollanceFactor = (double)currentOffset - 0.7 * 
									Math.sin(2 * Math.PI * (double)currentOffset / (double)mAnimationDuration);

					//Determine the next position to which the animated views must be moved.
					for(int i = 0; i < mViews.length; i++) {
						if(mViews[i] != null) {
							nextYs[i] = (int)(mStartYs[i] + (perMSScrollance[i] * timeScrollanceFactor));
						}
					}
				} else {
					//When the animation is finished, the animated objects should already be in their positions in the reordered list.
					for(int i = 0; i < mViews.length; i++) {
						if(mViews[i] != null) {
							nextYs[i] = mEndYs[i];
						}
					}
					finishing = true;
				}

				//Moving the views must happen on the UI-thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						for(int i = 0; i < mViews.length; i++) {
							if(mViews[i] != null) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mViews[i].getLayoutParams();
								params.topMargin = nextYs[i];
								mViews[i].setLayoutParams(params);
							}
						}

					}
				});

				//Sleep just for a little while :)
				try {
					sleep(SLEEP);
				} catch(InterruptedException e) {
					animating = false;
					e.printStackTrace();
				}

				// One last pass always posts the exact end positions before the loop stops.
				if(finishing) animating = false;
			}

			//Delete the extra elements
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
				    WindowManager windowManager = (WindowManager) getContext()
				            .getSystemService(Context.WINDOW_SERVICE);
				    windowManager.removeView(mAnimationHolder);
				}
			});
			super.run();
		}
	}
}

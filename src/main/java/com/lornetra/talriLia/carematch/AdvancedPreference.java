package com.lornetra.talriLia.carematch;

import android.graphics.Bitmap;

import java.util.ArrayList;

///Holder for an advanced care preference search option
public class AdvancedPreference
{
	/**
	 * Defaults to false, so a newly built option starts unselected until setIsSelected is called.
	 */
	private boolean mIsSelected = false; ///if preference option is currently selected
	private String mGroupName; ///preference option group name, for lookup
	private String mImage; ///location of search option icon
	private String mImageBig; ///location of large search option icon
	/**
	 * Filled from the small icon path by the service, either a cached download or a bundled
	 * drawable; null when neither could be loaded.
	 */
	private Bitmap mImageBitmap; ///large or small bitmap image of preference found at local path
	private boolean mMultiSelection; ///preference option allows multiple selections
	/**
	 * Stored by reference, so changes made through the getter's list are seen by this option.
	 */
	private ArrayList<PreferenceField> mPreferenceFields; ///preference option sub elements (zip, insurance choices, etc.)
	/**
	 * Not filled by the service parsing; stays null until set by the caller.
	 */
	private String[] mSavedValues; ///inputted values of saved preferences elements as string array
	/**
	 * Kept apart from mSavedValues so the stored values and the shown text can differ; also null
	 * until set.
	 */
	private String[] mSavedValuesDisplay; ///inputted values of saved preferences elements as string array (display strings)
	/**
	 * Null when the source option has no cm_search_name entry.
	 */
	private String mSearchName; ///name of search preference section
	private String mTitle; ///name of preference option
	
	/**
	 * Get group name of preference option
	 * @return group name, for lookup
	 */
	public String getGroupName() 
	{
		return mGroupName;
	}

	/**
	 * Get url of search option icon
	 * @return url of search option icon
	 */
	public String getImage() 
	{
		return mImage;
	}

	/**
	 * Get url of large search option icon
	 * @return url of large search option icon
	 */
	public String getImageBig() 
	{
		return mImageBig;
	}

	/**
	 * Get a large or small bitmap image of preference found at local path
	 * @return bitmap image of preference
	 */
	public Bitmap getImageBitmap() 
	{
		return mImageBitmap;
	}

	/**
	 * Check if preference option is currently selected
	 * @return flag indicating if preference option is currently selected
	 */
	public boolean getIsSelected() 
	{
		return mIsSelected;
	}

	/**
	 * Check if preference option allows multiple preferences be selected
	 * @return flag indicating if preference option allows multiple selections
	 */
	public boolean getMultiSelection() 
	{
		return mMultiSelection;
	}

	/**
	 * Get preference option sub-elements (zip, insurance choices, etc.)
	 * @return preference option sub-elements (zip, insurance choices, etc.)
	 */
	public ArrayList<PreferenceField> getPreferenceField() 
	{
		// The live list is returned, not a copy, so callers edit this option's fields in place.
		return mPreferenceFields;
	}
	
	/**
	 * Get inputted values of saved preference elements
	 * @return inputted values of saved preference elements
	 */
	public String[] getSavedValues()
	{
		// May be null when no saved values were ever set.
		return mSavedValues;
	}
	
	/**
	 * Get inputted values of saved preference elements (display strings)
	 * @return inputted values of saved preference elements (display strings)
	 */
	public String[] getSavedValuesDisplay()
	{
		return mSavedValuesDisplay;
	}

	/**
	 * Get name of search preference section
	 * @return name of search preference section
	 */
	public String getSearchName() 
	{
		return mSearchName;
	}

	/**
	 * Get name of preference option
	 * @return name of preference option
	 */
	public String getTitle() 
	{
		return mTitle;
	}

	/**
	 * Set if preference option is currently selected
	 * @param mIsSelected flag indicating if preference option is currently selected
	 */
	public void setIsSelected(boolean mIsSelected) 
	{
		this.mIsSelected = mIsSelected;
	}

	/**
	 * Set group name of preference option (for lookup)
	 * @param mGroupName group name, for lookup
	 */
	public void setGroupName(String mGroupName) 
	{
		this.mGroupName = mGroupName;
	}

	/**
	 * Set url of search option icon
	 * @param mImage url of search option icon
	 */
	public void setImage(String mImage) 
	{
		this.mImage = mImage;
	}

	/**
	 * Set url of large search option icon
	 * @param mImageBig url of large search option icon
	 */
	public void setImageBig(String mImageBig) 
	{
		this.mImageBig = mImageBig;
	}

	/**
	 * Set a large or small bitmap image of preference
	 * @param mImageBitmap bitmap image of preference
	 */
	public void setImageBitmap(Bitmap mImageBitmap) 
	{
		this.mImageBitmap = mImageBitmap;
	}

	/**
	 * Set preference option allows multiple selections
	 * @param mMultiSelection flag indicating if preference option allows multiple selections
	 */
	public void setMultiSelection(boolean mMultiSelection) 
	{
		this.mMultiSelection = mMultiSelection;
	}

	/**
	 * Set preference option sub-elements (zip, insurance choices, etc.)
	 * @param mPreferenceFields preference option sub-elements (zip, insurance choices, etc.)
	 */
	public void setPreferenceField(ArrayList<PreferenceField> mPreferenceFields) 
	{
		// Keeps the given list itself; later changes to it by the caller show through here.
		this.mPreferenceFields = mPreferenceFields;
	}
	
	/**
	 * Set inputted values of saved preference elements
	 * @param savedValues inputted values of saved preference elements
	 */
	public void setSavedValues(String[] savedValues)
	{
		// The array is held as passed, so later writes to it by the caller change this option.
		this.mSavedValues = savedValues;
	}
	
	/**
	 * Set inputted values of saved preference elements (display strings)
	 * @param savedValuesDisplay inputted values of saved preference elements (display strings)
	 */
	public void setSavedValuesDisplay(String[] savedValuesDisplay)
	{
		this.mSavedValuesDisplay = savedValuesDisplay;
	}

	/**
	 * Set name of search preference section
	 * @param mSearchName name of search preference section
	 */
	public void setSearchName(String mSearchName) 
	{
		this.mSearchName = mSearchName;
	}

	/**
	 * Set name of preference option
	 * @param mTitle name of preference option
	 */
	public void setTitle(String mTitle) 
	{
		this.mTitle = mTitle;
	}
	
	
}

package com.lornetra.talriLia.carematch;

import com.lornetra.talriLia.model.KeyValuePair;

import java.util.ArrayList;

///Holder for an advanced care preference search option's sub-elements (zip, insurance choices, etc.)
public class PreferenceField
{
	/**
	 * Set from the optional boolean key, so it is false when that key is absent.
	 */
	private boolean mIsBoolean; ///if element is boolean (checkbox)
	/**
	 * Not set by the service parsing; starts false.
	 */
	private boolean mIsSaved; ///if element value has been saved
	private String mName; ///name of element, for lookup
	/**
	 * Null until set; not filled from the server data.
	 */
	private String mSavedValue; ///inputted value of saved preference element as string
	private String mTitle; ///name used for element in display
	/**
	 * Each pair holds an internal value and its display text, such as a key and a title; the list
	 * may be empty.
	 */
	private ArrayList<KeyValuePair> mValues; ///elements internal values, as well as values shown in display, saved as KeyValuePair objects
	
	/**
	 * Get if element is boolean (checkbox)
	 * @return flag indicating if element is boolean (checkbox)
	 */
	public boolean getIsBoolean() 
	{
		return mIsBoolean;
	}
	
	/**
	 * Get if element value has been saved
	 * @return flag indicating if element value has been saved
	 */
	public boolean getIsSaved()
	{
		return mIsSaved;
	}

	/**
	 * Get name of element
	 * @return name of element
	 */
	public String getName() 
	{
		return mName;
	}
	
	/**
	 * Get inputted value of saved preference element
	 * @return inputted value of saved preference element
	 */
	public String getSavedValue()
	{
		return mSavedValue;
	}

	/**
	 * Get name used for element in display
	 * @return name used for element in display
	 */
	public String getTitle() 
	{
		return mTitle;
	}

	/**
	 * Get elements internal values, as well as values shown in display
	 * @return KeyValuePairs elements internal values and display strings
	 */
	public ArrayList<KeyValuePair> getValues() 
	{
		// The live list is returned, so changes through it affect this field.
		return mValues;
	}

	/**
	 * Set if element is boolean (checkbox)
	 * @param mIsBoolean flag indicating if element is boolean (checkbox)
	 */
	public void setIsBoolean(boolean mIsBoolean) 
	{
		this.mIsBoolean = mIsBoolean;
	}

	/**
	 * Set name of element, for lookup
	 * @param mName name of element, for lookup
	 */
	public void setName(String mName) 
	{
		this.mName = mName;
	}
	
	/**
	 * Set if element value has been saved
	 * @param mIsSaved flag indicating if element value has been saved
	 */
	public void setSaved(boolean mIsSaved)
	{
		this.mIsSaved = mIsSaved;
	}
	
	/**
	 * Set inputted value of saved preference element
	 * @param savedValue inputted value of saved preference element
	 */
	public void setSavedValue(String savedValue)
	{
		this.mSavedValue = savedValue;
	}
	
	
	
	/**
	 * Set name used for element in display
	 * @param title name used for element in display
	 */
	public void setTitle(String title) 
	{
		this.mTitle = title;
	}

	/**
	 * Set elements internal values, as well as values shown in display
	 * @param values elements internal values, as well as values shown in display
	 */
	public void setValues(ArrayList<KeyValuePair> values) 
	{
		// Holds the given list itself, not a copy.
		this.mValues = values;
	}

	
}

package com.lornetra.talriLia.carematch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.FileUtil;
import com.lornetra.talriLia.model.KeyValuePair;
import com.lornetra.talriLia.newsAlerts.util.WebServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///Handles the gathering of Carematch search preferences, from local and remote sources
public class CarematchService
{
	/**
	 * Get local Carematch preferences 
	 * @param c current context
	 * @return parsed list of preferences
	 * @throws JSONException
	 * @throws UnknownHostException
	 */
	public ArrayList<AdvancedPreference> getLocalPreferences(Context c) throws JSONException, UnknownHostException
	{		
		//Create the return object
		ArrayList<AdvancedPreference> returnOptions = new ArrayList<AdvancedPreference>();

		//Retrieve previous copy of preference options
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// This key is written by getServerPreferencesOptions; null means the server has never
		// returned data, and an empty list is returned.
		String prefMessage = sp.getString("CareMatchPreferences", null);
		
		//If preferences exist
		if (prefMessage != null)
		{
			//Create the base JSON message from response
			JSONObject jsonMessage = new JSONObject(prefMessage);
			
			//Get the options list array from the first JSON pair
			JSONArray othersArray = jsonMessage.getJSONArray("options");
			
			//Loop trough the JSON options list array
			for(int i=0; i< othersArray.length(); i++)
			{
				//Get the options from the response
				JSONObject jsonObject = othersArray.getJSONObject(i);
				// getJSONObject and getJSONArray throw JSONException when the key is missing, so
				// one bad option aborts the whole list.
				JSONObject imageObject = jsonObject.getJSONObject("images");
				JSONArray fieldsArray = jsonObject.getJSONArray("fields");
				
				//Set up the fields array to describe this option
				ArrayList<PreferenceField>prefFields = new ArrayList<PreferenceField>();
				
				//Loop trough fields
				for(int j=0; j<fieldsArray.length(); j++)
				{
					//Pull the field object
					JSONObject fieldObject = fieldsArray.getJSONObject(j);

					//populate a field with this data
					PreferenceField field = new PreferenceField();
					// A field without a boolean key is treated as a non-checkbox field.
					field.setIsBoolean(fieldObject.optBoolean("boolean", false));
					field.setName(fieldObject.getString("field_name"));
					field.setTitle(fieldObject.getString("title"));

					//Loop through the field choices
					JSONArray valuesArray = fieldObject.getJSONArray("values");
					// An empty values array gives an empty choice list, not null.
					ArrayList<KeyValuePair> kvpChoices = new ArrayList<KeyValuePair>();
					
					//If there are only two elements in this field
					if (valuesArray.length() == 2)
					{					
						//Treat the two elements as a single key/value pair
						kvpChoices.add(new KeyValuePair(valuesArray.getString(0), valuesArray.getString(1)));	
					}
					else
					{						
						for(int k=0; k < valuesArray.length(); k++)
						{			
							//Get the current pair
							JSONArray kvpChoiceArray = valuesArray.getJSONArray(k);
							
							//Add the current pair to the array of field choice
							kvpChoices.add(new KeyValuePair(kvpChoiceArray.getString(0), kvpChoiceArray.getString(1)));
						}
					}
						
					field.setValues(kvpChoices);
					
					//Add the field to the list of fields for this option
					prefFields.add(field);
				}
					
				//create the AdvancedPreference
				AdvancedPreference option = new AdvancedPreference();
				option.setGroupName(jsonObject.getString("group_name"));
				option.setImage(imageObject.getString("iphone"));
				// Read from the cache only, with no download, unless the cached file is missing.
				option.setImageBitmap(getIconFile(c, imageObject.getString("iphone"), false));
				option.setImageBig(imageObject.getString("iphone_retina"));
				option.setMultiSelection(jsonObject.optBoolean("multi", false));
				option.setPreferenceField(prefFields);
				// Null when absent, unlike the required keys which throw.
				option.setSearchName(jsonObject.optString("cm_search_name", null));
				option.setTitle(jsonObject.getString("title"));			
								
				//add the object to the list
				returnOptions.add(option);
			}
		}
		
		//Return a list of AdvancedPreference objects
		return returnOptions;
	}
	
	/**
	 * Get Carematch server preferences 
	 * @param c current context
	 * @param refreshIcons download the icons anew from the server instead of using bundled drawables
	 * @return parsed list of preferences
	 * @throws HttpException
	 * @throws IOException
	 * @throws JSONException
	 * @throws UnknownHostException
	 */
	public ArrayList<AdvancedPreference> getServerPreferences(Context c, boolean refreshIcons) throws HttpException, IOException, JSONException, UnknownHostException
	{		
		//Create the return object
		ArrayList<AdvancedPreference> returnOptions = new ArrayList<AdvancedPreference>();
		
		//Get the JSON string representing the option from the service call
		String resultMessage = getServerPreferencesOptions(c);
		
		//Create the base JSON message from response
		JSONObject jsonMessage = new JSONObject(resultMessage);
		
		//Get the options list array from the first JSON pair
		JSONArray othersArray = jsonMessage.getJSONArray("options");
		
		//Loop trough the JSON options list array
		for(int i=0; i< othersArray.length(); i++)
		{
			//Get the options from the response
			JSONObject jsonObject = othersArray.getJSONObject(i);
			// Same parsing rules as getLocalPreferences; a missing required key throws
			// JSONException.
			JSONObject imageObject = jsonObject.getJSONObject("images");
			JSONArray fieldsArray = jsonObject.getJSONArray("fields");
			
			//Set up the fields array to describe this option
			ArrayList<PreferenceField>prefFields = new ArrayList<PreferenceField>();
			
			//Loop trough fields
			for(int j=0; j<fieldsArray.length(); j++)
			{
				//Pull the field object
				JSONObject fieldObject = fieldsArray.getJSONObject(j);

				//populate a field with this data
				PreferenceField field = new PreferenceField();
				field.setIsBoolean(fieldObject.optBoolean("boolean", false));
				field.setName(fieldObject.getString("field_name"));
				field.setTitle(fieldObject.getString("title"));					

				//Loop through the field choices
				JSONArray valuesArray = fieldObject.getJSONArray("values");
				ArrayList<KeyValuePair> kvpChoices = new ArrayList<KeyValuePair>();
				
				//If there are only two elements in this field
				if (valuesArray.length() == 2)
				{					
					//Treat the two elements as a single key/value pair
					kvpChoices.add(new KeyValuePair(valuesArray.getString(0), valuesArray.getString(1)));	
				}
				else
				{						
					for(int k=0; k < valuesArray.length(); k++)
					{			
						//Get the current pair
						JSONArray kvpChoiceArray = valuesArray.getJSONArray(k);
						
						//Add the current pair to the array of field choice
						kvpChoices.add(new KeyValuePair(kvpChoiceArray.getString(0), kvpChoiceArray.getString(1)));
					}
				}
				
				field.setValues(kvpChoices);
				
				//Add the field to the list of fields for this option
				prefFields.add(field);
			}
				
			//create the AdvancedPreference
			AdvancedPreference option = new AdvancedPreference();
			option.setGroupName(jsonObject.getString("group_name"));
			option.setImage(imageObject.getString("iphone"));
			
			// With refreshIcons false the bundled drawable named cm_ plus the group name is used;
			// if no such drawable exists, getIdentifier gives 0 and the bitmap is likely null.
			if (refreshIcons)
				option.setImageBitmap(getIconFile(c, imageObject.getString("iphone"), true));
			else
			{
				//Pull the Drawable that corresponds to this field
				int carematchIconDrawable = c.getResources().getIdentifier(String.format("cm_%s", option.getGroupName()),"drawable", c.getPackageName());					
				option.setImageBitmap(BitmapFactory.decodeResource(c.getResources(), carematchIconDrawable));
			}
			
			option.setImageBig(imageObject.getString("iphone_retina"));
			option.setMultiSelection(jsonObject.optBoolean("multi", false));
			option.setPreferenceField(prefFields);
			option.setSearchName(jsonObject.optString("cm_search_name", null));
			option.setTitle(jsonObject.getString("title"));
			
			
			//add the object to the list
			returnOptions.add(option);
		}	
		
		//Return a list of AdvancedPreference objects
		return returnOptions;
	}
	
	/**
	 * Get Carematch Preference options from the server
	 * @param c Current context
	 * @return String version of JSON representing preferences
	 * @throws HttpException
	 * @throws IOException
	 * @throws JSONException
	 * @throws UnknownHostException
	 */
	public String getServerPreferencesOptions(Context c) throws HttpException, IOException, JSONException, UnknownHostException
	{
		//Create return object
		String returnString = null;
		
		//URL of the preference options for the JSON request
		String url = NonDbConstants.carematch.CAREMATCH_OPTIONS_URI;
		
		//Make web service call
		WebServiceClient cws = new WebServiceClient(url);
		// Runs the request on the calling thread, so this must not be called from the UI thread.
		cws.execute(WebServiceClient.RequestMethod.GET);
		
		//If a result was successfully retrieved from the server
		String resultMessage = cws.getResponse();
		// Only a non-blank response replaces the cached copy; a blank one keeps the old cache and
		// returns null, which makes new JSONObject in getServerPreferences throw.
		if (resultMessage != null && resultMessage.trim().length() > 0)
		{
			//Save the JSON to local storage
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("CareMatchPreferences", resultMessage);
			// apply writes in the background, so the stored copy may lag briefly behind this
			// return.
			editor.apply();
			
			//Return saved data as string
			returnString = resultMessage.toString();
		}
		
		//return results
		return returnString;
	}
	
	/**
	 * Get Carematch search icons
	 * @param c Current context
	 * @param url URL of search icon
	 * @param refresh refresh the stored images, downloading anew from the server?
	 * @return Bitmap of specified icon
	 */
	private Bitmap getIconFile(Context c, String url, boolean refresh)
	{
		//Split the passed url up on slashes
	    String separatedSlash[] = url.split("/");
	    
	    //Set the base cache path
	    File cacheFileDir = c.getCacheDir();
	    
	    // Stays null when any step fails, since every exception is caught below.
	    Bitmap b = null;
	    
		// The cache file name is carematch_pref_ plus the last path part of the url, so two icons
		// with the same file name at different urls share one cache entry.
		try
		{
		    //Set the path to the cached Carematch icon
		    String cachePath = String.format("%s/carematch_pref_%s", cacheFileDir.getPath(), separatedSlash[separatedSlash.length -1]);
		    
		   	//Create a File instance based on the name we're using to store our image
		    File cacheTestFile = new File(cachePath);
		    
		    //If the file already exists
		    if (cacheTestFile.exists())
		    {
		    	//If we want to refresh the cached image
		    	if (refresh)
		    	{
		    		//Delete the existing file
		    		cacheTestFile.delete();
		    		
		    		//Download the file
		    		b = FileUtil.DownloadBitmap(url);
		    		
		    		//write the file
		    		FileOutputStream fos = new FileOutputStream(cachePath);
		    		// PNG ignores the quality value of 90; a null download result throws here and
		    		// is caught below.
		    		b.compress(Bitmap.CompressFormat.PNG, 90, fos);
		    	}
		    	else
		    	{
		    		//Get the bitmap information from disk instead of downloading
		    		BitmapFactory.Options bmfo = new BitmapFactory.Options();
		    		// ARGB_8888 keeps full colour and the alpha channel when reading the cached
		    		// PNG.
		    		bmfo.inPreferredConfig = Bitmap.Config.ARGB_8888;	
			    	b = BitmapFactory.decodeFile(cachePath, bmfo);
		    	}
		    		
		    }
		    else   //No file exists on disk
		    {
		    	//Retrieve the file
		        b = FileUtil.DownloadBitmap(url);
		        
		        //write the file
		        FileOutputStream fos = new FileOutputStream(cachePath);
		        // Same as the refresh branch: the bitmap is returned but a failed download leaves
		        // b null.
		        b.compress(Bitmap.CompressFormat.PNG, 90, fos);
		    }
		}
		catch(IOException ioe)
		{
		    // Errors are only logged; the caller gets null.
		    ioe.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    //return resource as Bitmap
	    return b;
	}
}

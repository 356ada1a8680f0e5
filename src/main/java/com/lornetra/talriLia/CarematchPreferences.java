/*
 * Lets the user choose, rank and save care-match search preferences before a search starts.
 * onCreate loads the preference list from local storage or, failing that, from the server,
 * overlays the JSON saved under "CareMatchSavedPreferences" via setSavedValues, and binds the list
 * to a drag-and-drop view through PreferencesAdapter. Checking a row or tapping its text opens
 * showSelectionDialog, whose choices are written back into mCarematchPrefs directly, through
 * setSelectedValues or through SaveSelectionListener, followed by a refresh of the adapter. drag
 * and drop reorder the same list, and SortClickListener later reads its order and selections,
 * calls savePreferences and starts the search. mCarematchPrefs is the one list object shared by
 * the activity, its adapter and both listeners.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.carematch.AdvancedPreference;
import com.lornetra.talriLia.carematch.CarematchService;
import com.lornetra.talriLia.carematch.PreferenceField;
import com.lornetra.talriLia.model.KeyValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarematchPreferences extends TalriliaBaseActivity
		implements DragDropListView.DragListener, DragDropListView.DropListener{

	/**
	 * Working list of preferences; its order is the user's ranking and becomes the search "order"
	 * parameter.
	 */
	ArrayList<AdvancedPreference> mCarematchPrefs = new ArrayList<AdvancedPreference>();
	PreferencesAdapter mAdapter;
	Context mContext;
	String address;
	Location location;
	
	/**
	 * Raw JSON from shared preferences, in the shape savePreferences writes.
	 */
	private String mSavedPreferences;
	boolean mSubSpecialtiesAvail;
	
	private DragDropListView mListView;
	private SharedPreferences mSharedPrefs;
	private ArrayAdapter mOptionsAdapter;
	
	/**
	 * Set by drag and cleared by drop, so drop only reorders once a drag has begun.
	 */
	private boolean mIsDragActive = false;
	
	/**
	 * Base search URL from the launching intent; SortClickListener appends the filters and order
	 * to it.
	 */
	StringBuilder mCarematchSearchUrl = new StringBuilder();
	CarematchService mCarematchService = new CarematchService();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carematch_preferences);
		setTitle(R.string.carematch_title);
		
		mContext = this;
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// A missing extras bundle is replaced by an empty one, so the reads below return null or
		// false instead of failing.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		
		location = (Location) extras.getParcelable("location");
		address = extras.getString("address");
		mSubSpecialtiesAvail = extras.getBoolean("subspecialtiesavail",false);
		mCarematchSearchUrl = mCarematchSearchUrl.append(getIntent().getStringExtra("carematch_url"));
		
		Button sortBtn = (Button)findViewById(R.id.sort_btn);
		sortBtn.setOnClickListener(sortListener);
		
        mListView = (DragDropListView) findViewById(R.id.prefs_list);
        
        try{
        	mCarematchPrefs = mCarematchService.getLocalPreferences(this);
        	
        	// A null or empty local list falls back to a server fetch.
        	if(mCarematchPrefs == null ||(mCarematchPrefs != null && mCarematchPrefs.size() == 0)){
        		mCarematchPrefs = mCarematchService.getServerPreferences(this, false);
        		
        	}
        	
        	// Kept in its own try so a failure here does not skip the rest of the setup.
        	try{
        		storeLatestPreferences();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        // Reached when both sources returned null or an exception left the list null; the activity
        // closes before any adapter is set.
        if(mCarematchPrefs == null){
        	Toast.makeText(mContext, R.string.carematch_pref_no_find, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        mSavedPreferences = mSharedPrefs.getString("CareMatchSavedPreferences", null);
        
        // Saved values and the saved order are laid over the freshly loaded list.
        if(mCarematchPrefs != null && mSavedPreferences != null){
        	mCarematchPrefs = setSavedValues(mCarematchPrefs, mSavedPreferences);
        }
        
        // The adapter holds this same list object, so later in-place edits and reorderings show
        // after notifyDataSetChanged.
        mAdapter = new PreferencesAdapter(this, mCarematchPrefs);
        mListView.setAdapter(mAdapter);
        mListView.setDragListener(this);
        mListView.setDropListener(this);
        
		
	}
	
	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back hands address and location back with RESULT_CANCELED, then still falls through to
		// the default key handling.
		case KeyEvent.KEYCODE_BACK:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("address", address);
			returnIntent.putExtra("location", location);
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs the server options fetch on an AsyncTask so the network call stays off the UI thread;
	 * this method returns before the fetch finishes, and exceptions inside it are only printed.
	 */
	private synchronized void storeLatestPreferences() throws Exception{
		AsyncTask<String, Void, Void> loadTask = new AsyncTask<String, Void, Void>(){
			@Override
			protected Void doInBackground(String... params) {
				String latestServerPreferences = "";
				try {
					// Fetches the latest options and stores them as the local copy.
					latestServerPreferences = mCarematchService.getServerPreferencesOptions(CarematchPreferences.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
	    };
	    loadTask.execute(new String[0]);
		
	}
	
	
	/**
	 * Builds by string formatting JSON of the form
	 * {"carematch_preferences":[{"key":group,"display_text":"A,
	 * B","values":[{"name":n,"value":v}],"selected":"true"}]}, one entry per preference in list
	 * order, and commits it; setSavedValues reads this shape back.
	 */
	final void savePreferences(){
		String group_name, display_text, values_string;
		
		StringBuilder json = new StringBuilder("{\"carematch_preferences\": [");
    	
		for(int i=0; i < mCarematchPrefs.size(); i++){
			AdvancedPreference aPref = mCarematchPrefs.get(i);
			group_name = aPref.getGroupName();
			values_string = Arrays.toString(aPref.getSavedValues()).replaceAll("\\s+", "");
			// Arrays.toString gives text such as "[A, B]"; a null array gives "null" and an empty
			// one gives "[]".
			display_text = Arrays.toString(aPref.getSavedValuesDisplay()).replaceAll("  ", " ");
			
			if(values_string != null && values_string.length() > 2 && !values_string.trim().equals("null")){
				values_string = values_string.substring(1, (values_string.length() - 1));
			}
			
			// Strips the brackets, so "[A, B]" becomes "A, B"; "null" and "[]" both become an
			// empty display text.
			if(display_text != null && display_text.length() > 2 && !display_text.trim().equals("null")){
				display_text = display_text.substring(1, (display_text.length() - 1));
			}else{
				display_text = "";
			}
			
			json.append(String.format("{\"key\":\"%s\",\"display_text\":\"%s\", ", group_name, display_text));
			ArrayList<PreferenceField> prefFields = aPref.getPreferenceField();
			
			// values
			StringBuilder valuesJson = new StringBuilder();
			json.append("\"values\":[");
			// Only fields marked saved are written; each object is followed by a comma.
			for(int j=0; j < prefFields.size(); j++){
				if(prefFields.get(j).getIsSaved()){
					valuesJson.append(String.format("{\"name\":\"%s\",\"value\":\"%s\"},", prefFields.get(j).getName(), prefFields.get(j).getSavedValue()));
				}
			}
			
			// Drops the trailing comma, e.g. "{...},{...}," becomes "{...},{...}"; with no saved
			// fields the values array stays empty.
			if(valuesJson.toString().trim().length() > 0){
				String v = valuesJson.toString().trim();
				v = v.substring(0, (v.length() - 1));
				json.append(v);
			}
			json.append("]");
		
			// selected
			json.append(String.format(", \"selected\":\"%s\"}", aPref.getIsSelected()));
	
			// Commas go between entries but not after the last one.
			if(i != (mCarematchPrefs.size()-1)){
				json.append(",");
			}
		}
		json.append("]}");
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("CareMatchSavedPreferences", json.toString());
		// commit writes synchronously, so the data is stored before SortClickListener finishes the
		// activity.
		editor.commit();
	}
	
	
	/**
	 * Picks among four layouts: multi or single selection, and either several fields (each field
	 * is one option keyed by its name) or a single field (its value list supplies the options).
	 * Multi selection shows checkboxes plus Save and Cancel; single selection applies the tapped
	 * item at once.
	 */
	final void showSelectionDialog(final int position, final AdvancedPreference preference){
		final ArrayList<KeyValuePair> options;
		boolean[] checkedItemsArr = null;
		// Indices of checked items, prefilled from the saved state, updated by the multi-choice
		// listener and read by SaveSelectionListener on Save.
		final ArrayList selectedIds = new ArrayList();
		String[] items;
		int selectedOption = 0;
		boolean isMultiValueSingleValue = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	builder.setTitle(preference.getTitle());
		 
 	   ArrayList<PreferenceField> fields = preference.getPreferenceField();
 	   
 	   if(preference.getMultiSelection()){
			if(fields.size() > 1){
				options = new ArrayList<KeyValuePair>();
				items = new String[fields.size()];
				checkedItemsArr = new boolean[fields.size()];
				
				for(int i=0; i < fields.size(); i++){
					options.add(new KeyValuePair(fields.get(i).getName(), fields.get(i).getTitle()));
					items[i] = fields.get(i).getTitle().trim(); 
					if(fields.get(i).getIsSaved()){
						selectedIds.add(new Integer(i));
						checkedItemsArr[i] = true;
					}
				}
			}else{
				// A single field holds several choices as one comma-joined string of keys; e.g.
				// saved "a,c" with option keys a, b, c checks indices 0 and 2.
				isMultiValueSingleValue = true;
				options = fields.get(0).getValues();
				items = new String[options.size()];
				checkedItemsArr = new boolean[options.size()];
				for(int i=0; i < options.size(); i++){
					items[i] = options.get(i).getValue();
					if(fields.get(0).getSavedValue() != null){
						String [] savedVals = fields.get(0).getSavedValue().split(",");
						for(int j=0; j < savedVals.length; j++){
							if(options.get(i).getKey().equals(savedVals[j])){
								selectedIds.add(new Integer(i));
								checkedItemsArr[i] = true;
								break;
							}
						}
						
					}
				}
			}
			
			mOptionsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items);
 	   }else{
			if(fields.size() > 1){
				options = new ArrayList<KeyValuePair>();
				items = new String[fields.size()];
				
				for(int i=0; i < fields.size(); i++){
					options.add(new KeyValuePair(fields.get(i).getName(), fields.get(i).getTitle()));
					items[i] = fields.get(i).getTitle(); 
					if(fields.get(i).getIsSaved()){
						// If several fields are saved, the last one wins; with none saved the
						// first item is preselected.
						selectedOption = i;
					}
				}
			}else{
				options = fields.get(0).getValues();
				items = new String[options.size()];
				
				for(int i=0; i < options.size(); i++){
					items[i] = options.get(i).getValue(); 
					if(options.get(i).getKey().equals(fields.get(0).getSavedValue())){
						selectedOption = i;
					}
				}
			}
			
			mOptionsAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, items);
 	   }
		
 	   
 	   if(!preference.getMultiSelection()){
			// With one field, the tapped option's key is stored on field 0 of the matching group;
			// with several fields, the tapped option goes through setSelectedValues like a
			// one-item multi selection.
			builder.setSingleChoiceItems(mOptionsAdapter, selectedOption, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	ArrayList selectedValues = new ArrayList();
			    	
			    	if(preference.getPreferenceField().size() == 1){
			    		for(int i=0; i< mCarematchPrefs.size(); i++){
			    			if(mCarematchPrefs.get(i).getGroupName().equals(preference.getGroupName())){
			    				mCarematchPrefs.get(i).getPreferenceField().get(0).setSavedValue(options.get(which).getKey());
			    				mCarematchPrefs.get(i).getPreferenceField().get(0).setSaved(true);
			    				mCarematchPrefs.get(i).setIsSelected(true);
			    				String[] savedValuesDisplay = new String[1];
			    				savedValuesDisplay[0] = options.get(which).getValue();
			    				mCarematchPrefs.get(i).setSavedValuesDisplay(savedValuesDisplay);
			    				break;
			    			}
			    		}	
			    		// Refresh only on this branch; setSelectedValues refreshes by itself.
			    		mAdapter.notifyDataSetChanged();
			    	}else{
			    		selectedValues.add(options.get(which));
						setSelectedValues(preference, selectedValues);
			    	}
			        dialog.dismiss();
			    }
			});
		}else{
			builder.setMultiChoiceItems(items, checkedItemsArr, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					
					if (isChecked) {
						// Boxing to Integer makes remove use remove(Object), which removes the
						// matching index value rather than the element at that position.
						selectedIds.add(new Integer(whichButton));
					}else{
						selectedIds.remove(new Integer(whichButton));
					}
				}
			});
		
			builder.setPositiveButton("Save", new SaveSelectionListener(this, isMultiValueSingleValue, selectedIds, options, preference));
		
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		
		builder.create().show();
	}
	
	
	/**
	 * Clears only the selected flag; field values and display text stay as they were.
	 */
	final void unselectPreference(AdvancedPreference prefToUnselect){
		for(int i=0; i < mCarematchPrefs.size(); i++){
			if(mCarematchPrefs.get(i).getGroupName().equals(prefToUnselect.getGroupName())){
				mCarematchPrefs.get(i).setIsSelected(false);
				break;
			}
		}
	}
	
	
	/**
	 * Finds the group by name, clears every field's saved state, then marks each field whose name
	 * matches an option key as saved, storing "y" for boolean fields or the key otherwise. Fields
	 * are paired by index j between prefToSet and the list entry. E.g. options [(fever, Fever)]
	 * against fields [fever, cough] save only fever, set the display to ["Fever"] and mark the row
	 * selected; an empty option list gives an empty display and clears the selection.
	 */
	final void setSelectedValues(AdvancedPreference prefToSet, ArrayList<KeyValuePair> selectedOptions){
		String[] selectedOptionsArr;
		ArrayList<PreferenceField> fields;
		
		for(int k=0; k< mCarematchPrefs.size(); k++){
			if(mCarematchPrefs.get(k).getGroupName().equals(prefToSet.getGroupName())){
				
				selectedOptionsArr = new String[selectedOptions.size()];
				fields = prefToSet.getPreferenceField();
				
				for(int j=0; j < fields.size(); j++){
					mCarematchPrefs.get(k).getPreferenceField().get(j).setSaved(false);
					mCarematchPrefs.get(k).getPreferenceField().get(j).setSavedValue(null);
				}
				
				for(int j=0; j < fields.size(); j++){
					for(int i=0; i < selectedOptions.size(); i++){
						if(fields.get(j).getName().equals(selectedOptions.get(i).getKey().trim())){
							// Display text goes at the option's index; entries for options
							// matching no field stay null.
							selectedOptionsArr[i] = selectedOptions.get(i).getValue().trim();
							if(fields.get(j).getIsBoolean()){
								mCarematchPrefs.get(k).getPreferenceField().get(j).setSavedValue("y");
							}else{
								mCarematchPrefs.get(k).getPreferenceField().get(j).setSavedValue(selectedOptions.get(i).getKey().trim());
							}
							mCarematchPrefs.get(k).getPreferenceField().get(j).setSaved(true);
						}
					}
				}
				
				mCarematchPrefs.get(k).setSavedValuesDisplay(selectedOptionsArr);
				// Selection follows the number of options passed in, not the number of fields
				// matched.
				if(selectedOptionsArr.length > 0){
					mCarematchPrefs.get(k).setIsSelected(true);
				}else{
					mCarematchPrefs.get(k).setIsSelected(false);
				}
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Created during construction; the listener reads activity fields only when clicked, after
	 * onCreate has run.
	 */
	View.OnClickListener sortListener = new SortClickListener(this);
	
	
	/**
	 * Parses the saved JSON and, for each stored entry, finds the preference with the same group
	 * name, restores its field values (missing names become unsaved), selected flag and display
	 * text. Matched preferences move to the result in stored order and unmatched ones are appended
	 * in their original order, so the user's ranking survives. The input list is emptied of
	 * matched items. A bad entry is skipped; unparsable JSON returns the input order unchanged.
	 */
	private ArrayList<AdvancedPreference> setSavedValues(ArrayList<AdvancedPreference> preferences, String json){
		String name;
		JSONArray jsonArr;
		JSONArray jsonVals;
		ArrayList<AdvancedPreference> arr = new ArrayList<AdvancedPreference>();
		JSONObject obj, obj2;
		boolean selected;
		ArrayList<PreferenceField> fields;
		AdvancedPreference preference;
		String displayText;
		Hashtable<String, String> vals;
		String [] displayVals;
		
		try {
			obj = new JSONObject(json);
			jsonArr = obj.getJSONArray("carematch_preferences");
			for(int k=0; k< jsonArr.length(); k++){
				try {
					obj2 = jsonArr.getJSONObject(k);
					name = obj2.getString("key");
					// org.json coerces the stored strings "true" and "false" to booleans; if the
					// field is missing, the default is false.
					selected = obj2.optBoolean("selected", false);
					jsonVals = obj2.getJSONArray("values");
					displayText = obj2.getString("display_text");
					vals = new Hashtable<String, String>();
					for(int i=0; i< jsonVals.length(); i++){
						JSONObject val = jsonVals.getJSONObject(i);
						vals.put(val.getString("name"), val.getString("value"));
					}
					
					// Splitting "A, B" on "," gives "A" and " B".
					displayVals = displayText.split(",");
					
					for(int i=0; i < preferences.size(); i++){
						preference = preferences.get(i);
						if(preference.getGroupName().equals(name)){
							fields = preference.getPreferenceField();
							Object val;
							String strVal;
							for(int j=0; j < fields.size(); j++){
								val = vals.get(fields.get(j).getName());
								if(val != null){
									strVal = (String)val;
									if(fields.get(j).getIsBoolean()){
										fields.get(j).setSavedValue("y");
									}else{
										fields.get(j).setSavedValue(strVal);
									}
									fields.get(j).setSaved(true);
								}else{
									fields.get(j).setSaved(false);
								}
									
							}
							preference.setPreferenceField(fields);
							preference.setIsSelected(selected);
							preference.setSavedValuesDisplay(displayVals);
							
							arr.add(preference);
							// The break that follows stops the loop right after the removal.
							preferences.remove(preference);
							break;
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
		
		}
		
		arr.addAll(preferences);
		
		return arr;
	}


	public void drag(int from, int to) {
		if(!mIsDragActive){
			mIsDragActive = true;
		}
	}
    
	/**
	 * Moves the item in place; e.g. [A, B, C] with drop(0, 2) becomes [B, C] after the removal and
	 * [B, C, A] after the insert.
	 */
	public void drop(int from, int to) {
		if(mIsDragActive && (from != to) ){
			AdvancedPreference dragItem = mCarematchPrefs.remove(from);
			mCarematchPrefs.add(to, dragItem);
			mIsDragActive = false;
			mAdapter.notifyDataSetChanged();
			mListView.checkfordrop(to);
		}
	}
	
	
	/**
	 * Rows bind from the activity's shared list. mIsFirstTime is true while getView binds a row,
	 * because setChecked fires onCheckedChanged and must not open a dialog or clear a selection
	 * during binding.
	 */
	class PreferencesAdapter extends BaseAdapter{
       private LayoutInflater mInflater;
       private ArrayList<AdvancedPreference> mPreferences;
       private AdvancedPreference preference;
       boolean mIsFirstTime;
       
       
       public PreferencesAdapter(Context context, ArrayList<AdvancedPreference> prefs){
           mPreferences = prefs;
           mInflater = LayoutInflater.from(context);
       }

       public int getCount() {
           return mPreferences.size();
       }

       public AdvancedPreference getItem(int position) {
           return mPreferences.get(position);
       }

       public long getItemId(int position) {
           return position;
       }

       public View getView(final int position, View convertView, ViewGroup parent) {
           // Holds the row being bound only for the duration of getView; it is reset to null at
           // the end.
           preference = mPreferences.get(position);
           mIsFirstTime = true;
           
           final ViewHolder holder;
           if (convertView == null) {
               convertView = mInflater.inflate(R.layout.carematch_pref_row, null);

               holder = new ViewHolder();
               holder.label = (TextView)convertView.findViewById(R.id.label);
               holder.selectionText = (TextView)convertView.findViewById(R.id.selection_text);
               holder.icon = (ImageView)convertView.findViewById(R.id.icon);
               holder.preferencesCheck = (CheckBox)convertView.findViewById(R.id.pref_check);
               // The checkbox tag carries the row's current preference. Listeners are attached
               // once per inflated view, so they read the tag to act on whatever preference the
               // view shows now.
               holder.preferencesCheck.setTag(preference);
               holder.prefText = (LinearLayout)convertView.findViewById(R.id.pref_content);
               
               holder.preferencesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            		   
            		   if(!mIsFirstTime &&isChecked){
            			   showSelectionDialog(position, (AdvancedPreference)holder.preferencesCheck.getTag());
            		   }
            		   
            		   if(!mIsFirstTime &&!isChecked){
            			   unselectPreference((AdvancedPreference)holder.preferencesCheck.getTag());
            		   }
            	   }
               });
                
      		   holder.prefText.setOnClickListener(new View.OnClickListener() {
      		      @Override
      		      public void onClick(View v) {
      		    	if(!mIsFirstTime){
      		    		showSelectionDialog(position, (AdvancedPreference)holder.preferencesCheck.getTag());
      		    	}
      		      }
      		   });
               
               convertView.setTag(holder);
           } else {
               holder = (ViewHolder)convertView.getTag();
               // Recycled views get the new row's preference in the tag.
               holder.preferencesCheck.setTag(preference);
           }
           
           holder.label.setText(preference.getTitle().trim());
           
           String sel = "";
           if(preference.getSavedValuesDisplay() != null && preference.getSavedValuesDisplay().length > 0){
        	   // Brackets are stripped, e.g. [A, B] shows as "A, B".
        	   sel = Arrays.toString(preference.getSavedValuesDisplay());
               if(sel.length() > 1){
               	sel = sel.substring(1, (sel.length()-1));
               }
           }
           
           // Blank text falls back to the placeholder string.
           if(sel.trim().length() > 0){
        	   holder.selectionText.setText(sel);
           }else{
        	   holder.selectionText.setText(R.string.carematch_no_pref_set_text);
           }
           
           if(preference.getImageBitmap() != null){
        	   holder.icon.setImageBitmap(preference.getImageBitmap());
           }
           
           if(preference.getIsSelected()){
        	   holder.preferencesCheck.setChecked(true);
           }else{
        	   holder.preferencesCheck.setChecked(false);
           }

           preference = null;
           // Cleared after binding so later user clicks reach the listeners.
           mIsFirstTime = false;
           return convertView;
       }

       class ViewHolder {
           TextView label;
           TextView selectionText;
           ImageView icon;
    	   CheckBox preferencesCheck;
    	   LinearLayout prefText;
       }
   }
}

/*
 * Lets the user pick which news alert categories to follow, and sends changed choices to the news
 * service when the screen pauses. On create it takes the full category list from
 * NewsAlertsConstants. A background task then fetches the device's saved categories; once that
 * succeeds, the saved ids seed both the baseline mSavedPreferencesIds and the working set
 * mSelectedPreferencesIds, and the list adapter is bound. Each row's checkbox listener adds or
 * removes its category id in the working set and, once the first binding is over, reports toggles
 * to analytics and captureData. onPause compares the working set with the baseline, ignoring
 * order, and calls updatePreferences only when they differ, storing the outcome in the
 * isCategoriesChanged preference.
 */
package com.lornetra.talriLia.view.news;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.newsAlerts.NewsAlertsConstants;
import com.lornetra.talriLia.newsAlerts.model.Category;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;

public class CategoriesActivity extends BaseNewsAlertsActivity{

    Resources mResources;
    ProgressDialog mCategoriesLoadingDialog;
    ListView mPreferencesListView;
    ArrayList<Category> mCategoryPreferences;
    ArrayList<Category> mSavedCategories;
    /**
     * Category ids the server returned at load time; onPause sorts this array in place and
     * compares it with the current selection, and it stays null when nothing was saved.
     */
    int[] mSavedPreferencesIds;
    /**
     * True while rows are first bound, so the setChecked calls in getView are not reported as user
     * toggles; cleared 100 ms after the last row is inflated.
     */
    boolean mInitialLoad=true;
    /**
     * Set only after a successful fetch; until then onPause returns at once, so a failed or
     * unfinished load never sends an empty selection to the service.
     */
    boolean mSavedCategoriesLoaded=false;
    /**
     * Current selection, seeded from the saved categories and then changed by the checkbox
     * listener; selectedItems joins it into the string sent to the service.
     */
    ArrayList<Integer> mSelectedPreferencesIds = new ArrayList<>();

    /**
     * Kept so onDestroy can cancel the fetch.
     */
    private AsyncTask<String, Void, String> mLoadCategories;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        setTitle(R.string.news_alerts_app_title);
        loadButtons();
        mPreferencesBtn.setEnabled(false);
        mPreferencesBtn.setTextColor(getResources().getColor(R.color.white));
        // Full list of categories shown as rows; the adapter is attached only when this list is
        // non-empty.
        mCategoryPreferences = NewsAlertsConstants.getAllPreferences(this);
        mResources = this.getResources();
        if(mDeviceId==null)
           finish();
        captureData("news", 0, "preferences", null);
        //Load Categories
        mLoadCategories = new AsyncTask<String, Void, String>() {
            private Exception exception = null;

            // Runs off the main thread and only fills mSavedCategories; any failure is kept in
            // exception so that onPostExecute shows an error instead of binding the list.
            protected String doInBackground(String... urls) {
                try {
                    mSavedCategories = mNewsService.savedCategories(CategoriesActivity.this, mDeviceId);
                }catch (org.apache.http.HttpException e){
                    exception=e;
                    e.printStackTrace();
                }catch (java.net.UnknownHostException e){
                    exception=e;
                    e.printStackTrace();
                }
                catch(IOException e){
                    exception=e;
                    e.printStackTrace();
                } catch (JSONException e) {
                    exception=e;
                    e.printStackTrace();
                } catch (Exception e){
                    exception=e;
                    e.printStackTrace();
                }

                // The result is always null; onPostExecute reads the shared fields, not its
                // argument.
                return null;
            }

            protected void onPreExecute () {
                // Loading dialog shown on the main thread before the fetch starts; it is dismissed
                // in onPostExecute or in onDestroy.
                mCategoriesLoadingDialog =  ProgressDialog.show(CategoriesActivity.this, "", getString(R.string.loading_saved_categories));
            }

            protected void onPostExecute(String result) {

                if(mCategoriesLoadingDialog!=null && mCategoriesLoadingDialog.isShowing()){
                    mCategoriesLoadingDialog.dismiss();
                }
                // On failure mSavedCategoriesLoaded stays false, so the list is not bound and
                // onPause sends nothing.
                if(exception!=null){
                    Toast.makeText(CategoriesActivity.this, R.string.net_connectivity_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    mSavedCategoriesLoaded = true;

                    // For saved categories with ids 2 and 5, mSavedPreferencesIds becomes {2, 5}
                    // and 2 and 5 are appended to mSelectedPreferencesIds; a null or empty result
                    // leaves the baseline null and the selection empty.
                    if(mSavedCategories!=null && mSavedCategories.size()>0) {
                        mSavedPreferencesIds = new int[mSavedCategories.size()];
                        for (int i = 0; i < mSavedCategories.size(); i++) {
                            mSavedPreferencesIds[i] = mSavedCategories.get(i).getId();
                            mSelectedPreferencesIds.add(mSavedCategories.get(i).getId());
                        }
                    }
                    if(mCategoryPreferences!=null && mCategoryPreferences.size()>0){
                        mPreferencesListView = (ListView) findViewById(R.id.preferencesList);
                        // The adapter reads mSelectedPreferencesIds to set each checkbox, so the
                        // saved ids must be added before this line.
                        PreferenceAdapter adapter = new PreferenceAdapter(CategoriesActivity.this, mCategoryPreferences, mSavedCategories, mResources);
                        mPreferencesListView.setAdapter(adapter);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reports the screen view to analytics each time the activity resumes.
        AnalyticsService.showNewsPreferencesScreen(this);
    }

	@Override
	protected void onDestroy() {
		if(mLoadCategories!=null) {
		    // A cancelled AsyncTask does not run onPostExecute, so the result never reaches the
		    // views of a destroyed activity.
		    mLoadCategories.cancel(true);
		    mLoadCategories = null;
		}
		if(mCategoriesLoadingDialog!=null && mCategoriesLoadingDialog.isShowing()){
		    mCategoriesLoadingDialog.dismiss();
		}
		super.onDestroy();
	}

    @Override
    public void onPause(){

        super.onPause();
        if(!mSavedCategoriesLoaded)
            return;
        //Check if any changes in preference.
        String preferencesId = selectedItems();
        // An empty selection gives "", which splits into one empty string; its parse fails, the
        // caught exception leaves that slot at 0, and the parsed array is {0}.
        String[] ids = preferencesId.split(",");
        int[] savedPreferenceIds = new int[ids.length];
        for(int i=0; i<ids.length; i++){
            try {
                savedPreferenceIds[i] = Integer.parseInt(ids[i].trim());
            }catch(NumberFormatException ex){
            }
        }

        // Example: a selection of 5 then 2 gives "5,2", parsed to {5, 2} and sorted to {2, 5};
        // against a saved baseline of {2, 5} the arrays match, so no update is sent and the flag
        // is set to false.
        if(savedPreferenceIds!=null && savedPreferenceIds.length>0)
        Arrays.sort(savedPreferenceIds);
        if(mSavedPreferencesIds!=null && mSavedPreferencesIds.length>0)
        Arrays.sort(mSavedPreferencesIds);

        // Both arrays are sorted first so the comparison ignores order; a null saved array
        // (nothing saved) never equals the parsed array, which always has at
        // least one element.
        if(!Arrays.equals(savedPreferenceIds, mSavedPreferencesIds)) {

            try {
                // selectedItems is rebuilt from the same list, so the string sent here matches the
                // one parsed above; the boolean result is stored under isCategoriesChanged.
                boolean isUpdated =  mNewsService.updatePreferences(mDeviceId, selectedItems());
                mPreferences.edit().putBoolean("isCategoriesChanged", isUpdated).apply();

                // When every category was cleared and the server accepted it, stored news is
                // removed and the unreadCount preference is reset to 0.
                if(selectedItems().trim().length()==0 && isUpdated) {
                    mNewsService.removeDBNews(this);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("unreadCount", 0).apply();
                }

            }catch (JSONException e) {
               // Failures are only printed, and isCategoriesChanged keeps its previous value.
               e.printStackTrace();

            } catch (org.apache.http.HttpException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e){
                e.printStackTrace();
            }

        }
        else
            mPreferences.edit().putBoolean("isCategoriesChanged", false).apply();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Gets the corresponding Category ids, from selected checkboxes.
     *
     * @return ids from selected checkboxes.
     */
    private String selectedItems() {

        // Joins the ids with commas and no trailing separator; for example, [3, 1, 7] gives
        // "3,1,7", and an empty list gives an empty string.
        StringBuilder preferences = new StringBuilder();

        for (int i = 0; i < mSelectedPreferencesIds.size(); i++) {
            preferences.append(mSelectedPreferencesIds.get(i));
            if (i != mSelectedPreferencesIds.size()-1)
                preferences.append(",");
        }

        return preferences.toString();
    }

    /**
     * Binds one row per category, each with a label, an icon and a checkbox; checked state comes
     * from the activity's mSelectedPreferencesIds rather than from the views, so view reuse while
     * scrolling does not lose a toggle.
     */
    class PreferenceAdapter extends BaseAdapter {

        /**
         * Inside the adapter this list hides the activity's own mPreferences field, which onPause
         * uses for the flag.
         */
        private ArrayList<Category>  mPreferences = new ArrayList<Category> ();
        private Category category;
        private LayoutInflater mInflater;
        private String mPackageName;
        private Resources mResources;

        public PreferenceAdapter(Context context, ArrayList<Category> items, ArrayList<Category> itemss, Resources resource) {

            // Only the category list and the resources are kept; checked state is read from the
            // activity's selection list.
            mPreferences = items;
            mResources=resource;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of categories
         * in our list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mPreferences.size();
        }

        /**
         * Returns the category at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Category getItem(int position) {
            return mPreferences.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
           final ViewHolder holder;
            // category is a field overwritten on every call, so it holds only the row being bound
            // by this call.
            category = mPreferences.get(position);

            // When convertView is not null, we can reuse it directly, there is no
            // need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference_row, null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.categoryCheck = (CheckBox) convertView.findViewById(R.id.categoryCheckbox);
                convertView.setTag(holder);
                // The checkbox tag holds the category id, and the listener reads it when the event
                // fires rather than capturing it here.
                holder.categoryCheck.setTag(category.getId());
                holder.categoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int id = (Integer)holder.categoryCheck.getTag();
                        // The setChecked calls made during first binding fire this listener too,
                        // and this guard keeps them out of analytics.
                        if(!mInitialLoad) {
                            switch (id) {
                                // Category ids 1 to 8 each have their own analytics call; any
                                // other id is only logged.
                                case 1:
                                    AnalyticsService.trackNewsMensHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 2:
                                    AnalyticsService.trackNewsWomensHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 3:
                                    AnalyticsService.trackNewsSeniorHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 4:
                                    AnalyticsService.trackNewsChildHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 5:
                                    AnalyticsService.trackNewsInfantHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 6:
                                    AnalyticsService.trackNewsHealthguideSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 7:
                                    AnalyticsService.trackNewsGeneralHealthSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                case 8:
                                    AnalyticsService.trackNewsTriviaSetting(getApplicationContext(), isChecked ? "on" : "off");
                                    break;

                                default:
                                    Log.v("Analytics", "Unknown News Setting please add to tracking plan");
                                    break;
                            }
                        }

                        // Both branches check membership first. The setChecked at the end of
                        // getView copies the box state from the list, so when it fires the
                        // listener again it neither adds a duplicate id nor removes a missing one.
                        if(isChecked){
                            boolean isSelected=false;
                        	for(int j=0; j<mSelectedPreferencesIds.size(); j++){
                                if(mSelectedPreferencesIds.get(j)==id){
                                    isSelected=true;
                                    break;
                                }
                            }
                        	if(!isSelected) {
                                // The event name uses the label's first word, lowercased with
                                // apostrophes removed; a label "Kid's Corner" gives
                                // "kids_toggle=on".
                                if (!mInitialLoad)
                                    captureData("news", 0, "preferences",
                                            String.format("%s_toggle=on", holder.label.getText().toString().split(" ")[0].toLowerCase(Locale.US).replace("'", "")));
                                mSelectedPreferencesIds.add((Integer)holder.categoryCheck.getTag());
                            }
                        }
                        else{
                        	
                        	for(int k=0; k<mSelectedPreferencesIds.size(); k++){
                        		if(mSelectedPreferencesIds.get(k)==id){
                        			if(!mInitialLoad)
                                        captureData("news", 0, "preferences",
                                                String.format("%s_toggle=off", holder.label.getText().toString().split(" ")[0].toLowerCase(Locale.US).replace("'", "")));
                        			// remove(int) removes by index, which is why the matching
                        			// position k is passed rather than the id.
                        			mSelectedPreferencesIds.remove(k);
                        			break;
                                }
                            }
                        }
                    }
                });

                convertView.setTag(holder);
                holder.categoryCheck.setTag(category.getId());
                // When the last position is inflated, the 100 ms delay lets the initial setChecked
                // calls run before toggles start being reported.
                if(position==mCategoryPreferences.size()-1){
                	new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mInitialLoad=false;
                        }
                    }, 100);
                }
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
                // Retagging a reused view makes its existing listener act on the id of the
                // category the row now shows.
                holder.categoryCheck.setTag(category.getId());
            }
            // Bind the data efficiently with the holder.
            holder.label.setText(category.getLabel());
            mPackageName=CategoriesActivity.this.getPackageName();
            // Icons are looked up by name; for example, id 3 resolves the drawable "preference_3",
            // and getIdentifier returns 0 when no such drawable exists.
            int resId = mResources.getIdentifier(String.format("preference_%d", category.getId()), "drawable", mPackageName);
            holder.icon.setImageResource(resId);
            boolean isChecked=false;
            // The checked state is worked out from the selection list on every bind, so a reused
            // view shows its current category's state.
            for(int i=0; i<mSelectedPreferencesIds.size(); i++){
                if(mSelectedPreferencesIds.get(i).intValue()==(Integer)holder.categoryCheck.getTag()){
                	isChecked=true;
                    break;
                }
            }
            holder.categoryCheck.setChecked(isChecked);
            return convertView;
        }
        /**
         * Caches the row's child views and is stored as the row view's tag, so a reused row skips
         * findViewById.
         */
        class ViewHolder {

            TextView label;
            ImageView icon;
            CheckBox categoryCheck;
        }     

    }
}

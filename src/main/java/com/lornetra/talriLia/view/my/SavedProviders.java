/*
 * Shows the member's saved providers in a list, grouped under header rows for doctors, each kind
 * of facility and custom providers. On each resume, and on each broadcast about a new physician,
 * facility or custom-provider document, it reads the three saved document types one after another
 * and then rebuilds the list. For saved items that have no name, it asks a remote service for
 * their names and specialties and writes the results into the same item objects. It stores the
 * facility items first, then the physician items, and then starts a sync through
 * MyTalriliaDocumentService. Tapping an item opens ProviderSavedDetail for it, and the add button
 * or the footer opens it for a new custom provider.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.SavedProvidersListAdapter;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.my.ProviderCustomDataItem;
import com.lornetra.talriLia.my.ProviderDataItem;
import com.lornetra.talriLia.view.provider.ProviderSavedDetail;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedProviders extends TalriliaBaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE);
    
    setContentView(R.layout.saved_providers);
    
    // The footer is inflated with no parent because it only becomes part of the list through
    // addFooterView. Its root id is how onItemClick tells a footer tap apart from a provider row.
    mFooterHolder = getLayoutInflater().inflate(R.layout.providers_footer, null);
    
    mProvidersList =  (ListView) findViewById(R.id.providersList);
    mAddButton = (ImageView) findViewById(R.id.addButton);
    mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.progressRelativeLayout);
    
    // The progress overlay stays hidden until getMissingData sends a remote request, and it is
    // hidden again when the response arrives.
    mProgressRelativeLayout.setVisibility(View.GONE);
    // The footer is added before any adapter is set, which older platform versions require for
    // addFooterView.
    mProvidersList.addFooterView(mFooterHolder);

    mAddButton.setOnClickListener(mClickListener);
    mProvidersList.setOnItemClickListener(mItemClickListener);

  }
  /**
   * Reloads the list whenever the document service broadcasts a new document of one of the three
   * provider types. Broadcasts for any other docName are ignored.
   */
  private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle b = intent.getExtras();
      
      if((b.getString("docName")).equals(MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN.SERVER_STRING) ||
          (b.getString("docName")).equals(MyTalriliaDocument.DOCUMENT_TYPE.FACILITY.SERVER_STRING) ||
          (b.getString("docName")).equals(MyTalriliaDocument.DOCUMENT_TYPE.PROVIDERS_CUSTOM.SERVER_STRING))
         getSavedProviders();
    }
  };

  @Override
  public void onResume()  {
    // Registered on every resume and unregistered in onPause.
    registerReceiver(mDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
    super.onResume();
    AnalyticsService.showMyHealthguideProvidersListScreen(this);
    // Clearing the requested ids lets each resume fetch missing data again for items that were
    // already requested during an earlier visit.
    mRequestedIds.clear();
    getSavedProviders();
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceiver(mDocumentServiceReceiver);
  }
  private AdapterView.OnItemClickListener mItemClickListener =
      new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Provider rows and header rows come through this branch; only the footer view goes to
      // doAddProvider.
      if(view.getId() != R.id.providers_footer) {
        ProviderDataItem item = mAdapter.getItem(position);
        String itemKey = item.getItemKey();
        Intent intent = new Intent(SavedProviders.this, ProviderSavedDetail.class);
        
        // The item's exact runtime class is matched against each DOC_CLASS. A row whose class
        // matches no document type, which can be a header row, starts nothing.
        for(MyTalriliaDocument.DOCUMENT_TYPE t : MyTalriliaDocument.DOCUMENT_TYPE.values()) {
          if(t.DOC_CLASS == item.getClass()) {
            intent.putExtra("documentType", t.toString());
            intent.putExtra("itemKey", itemKey);
            startActivity(intent);
            return;
          }
        }
      }
      else {
        doAddProvider();
      }
    }

  };

  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch(v.getId()) {
        case R.id.addButton:
          doAddProvider();
          break;
      }
    }

  };
  
  /**
   * Records the "add_new" event through captureData, then opens the detail screen with only the
   * PROVIDERS_CUSTOM type and no itemKey.
   */
  final void doAddProvider() {
    captureData("saved_providers", 0L, "add_new", null);
    Intent i = new Intent(SavedProviders.this, ProviderSavedDetail.class);
    i.putExtra("documentType", MyTalriliaDocument.DOCUMENT_TYPE.PROVIDERS_CUSTOM.toString());
    startActivity(i);
  }

  final void doSyncError() {
  }
  
  /**
   * Sorts the items and then copies them into a new list with a header row before each non-empty
   * group. For example, two physicians, one "Hospital" facility and one custom item give Doctors,
   * p1, p2, Hospitals, f1, Custom Providers, c1.
   */
  final void populateList(ArrayList<ProviderDataItem> providers) {
    // Physicians first, then facilities, then custom providers; equal types by specialty
    Collections.sort(providers, new Comparator<ProviderDataItem>() {
      // Orders by specialty and puts null specialties last. For example, "Cardiology" against null
      // returns -1, so "Cardiology" comes first.
      private int compareEqualTypes(ProviderDataItem lhs, ProviderDataItem rhs) {
        int ret = 0;
        
        if(lhs.getSpecialty() == null) {
          if(rhs.getSpecialty() == null)
            ret = 0;
          else
            ret = 1;
        }
        else {
          if(rhs.getSpecialty() == null)
            ret = -1;
          else
            ret = lhs.getSpecialty().compareTo(rhs.getSpecialty());
        }
        
        return ret;
      }
      // When lhs is none of the three provider types, it returns 0. Because Collections.sort is
      // stable, items that compare equal keep their read order.
      public int compare(ProviderDataItem lhs, ProviderDataItem rhs) {
        int ret = 0;
        
        if(lhs instanceof PhysicianDataItem) {
          if(rhs instanceof PhysicianDataItem) {
            ret = compareEqualTypes(lhs, rhs);
          }
          else
            ret = -1;
        }
        else if(lhs instanceof FacilityDataItem) {
          if(rhs instanceof PhysicianDataItem)
            ret = 1;
          else if(rhs instanceof ProviderCustomDataItem)
            ret = -1;
          else
            ret = compareEqualTypes(lhs, rhs);
        }
        else if(lhs instanceof ProviderCustomDataItem) {
          if(rhs instanceof ProviderCustomDataItem) {
            ret = compareEqualTypes(lhs, rhs);
          }
          else
            ret = 1;
        }
        
        return ret;           
      }
    });
    
    ArrayList<ProviderDataItem> finalList = new ArrayList<ProviderDataItem>();
    Map<String, List<ProviderDataItem>> facilities = new HashMap<String, List<ProviderDataItem>>();
    Map<String, String> mapping = new HashMap<String, String>();
    
			// Maps each known facility specialty to the title of its group header. An unknown
			// specialty is added later with itself as its title.
			mapping.put("Emergency Department", "Emergency Departments");
      mapping.put("Retail Clinic", "Retail Clinics");
      mapping.put("Hospital", "Hospitals");
      mapping.put("Urgent Care", "Urgent Cares");
      mapping.put("Pharmacy", "Pharmacies");
      mapping.put("Outpatient Clinic", "Outpatient Clinics");
      mapping.put("Home Health Care", "Home Health Care");
      mapping.put("Community Health Center", "Community Health Centers");
      mapping.put("Same Day Surgery Centers", "Outpatient Clinics - Same Day Surgery Centers");
      mapping.put("Imaging and Xray Centers", "Outpatient Clinics - Imaging and Xray Centers");
      mapping.put("Substance Abuse Clinics", "Outpatient Clinics - Substance Abuse Clinics");
      mapping.put("Mental Health Clinics", "Outpatient Clinics - Mental Health Clinics");
      List<ProviderDataItem> physicians = new ArrayList<ProviderDataItem>();
      List<ProviderDataItem> customProviders = new ArrayList<ProviderDataItem>();      

      // Each known specialty gets an empty group up front, so only groups that end up non-empty
      // produce a header.
      for(String key : mapping.keySet()) {
        facilities.put(key, new ArrayList<ProviderDataItem>());
      }
      
      for(int i = 0; i < providers.size(); i++) {
        ProviderDataItem o = providers.get(i);
        String key = o.getSpecialty();
          
        if(o instanceof PhysicianDataItem) {
          physicians.add(o);
        }
        else if(o instanceof FacilityDataItem) {
          // Every item with the same specialty string lands in one group. Because the items were
          // sorted first, each group keeps its sorted order.
          if(facilities.get(key) != null)
            facilities.get(key).add(o);
          else {
            facilities.put(key, new ArrayList<ProviderDataItem>());
            mapping.put(key, key);

            facilities.get(key).add(o);
          }
        }
        else {
          customProviders.add(o);
        }
      }
      
      if(physicians.size() > 0) {
        makeAHeader("Doctors", finalList);
        
        for(ProviderDataItem o : physicians) {
          finalList.add(o);
        }
      }
      
      // Facility groups are emitted in the HashMap's iteration order, not in the order produced by
      // the sort.
      for(String key : facilities.keySet()) {
        List<ProviderDataItem> list = facilities.get(key);
        
        if(list.size() > 0) {
          makeAHeader(mapping.get(key), finalList);
          
          for(ProviderDataItem o : list) {
            finalList.add(o);
          }
        }
      }
      
      if(customProviders.size() > 0) {
        makeAHeader("Custom Providers", finalList);
        
        for(ProviderDataItem o : customProviders) {
          finalList.add(o);
        }
      }
      
    mAdapter = new SavedProvidersListAdapter(this, finalList);
    mProvidersList.setAdapter(mAdapter);

  }
  /**
   * A header is a plain ProviderDataItem with id -1, whose name holds the title that is shown.
   */
  private void makeAHeader(final String type, List<ProviderDataItem> list) {
    ProviderDataItem p = new ProviderDataItem();
    
    p.setId(-1);
    p.setName(type);
    list.add(p);
  }
  
  /**
   * Sends a single request that covers every facility id and physician id not yet requested during
   * this resume. The request is skipped when there are no ids, and the response is handed to
   * replaceDataFacilityItems.
   */
  final void getMissingData(final ArrayList<ProviderDataItem> providersWithMissingData) {
    String facilityIds = "";
    String physicianIds = "";
    
    if(providersWithMissingData == null || providersWithMissingData.size() == 0)
      return;
    
    for(ProviderDataItem p : providersWithMissingData) {
      // Each item is looked up at most once per resume.
      if(!mRequestedIds.add((p instanceof FacilityDataItem ? "f" : "p") + p.getId()))
        continue;
      if(p instanceof FacilityDataItem)
        facilityIds += (p.getId() + ",");
      else
        physicianIds += (p.getId() + ",");
    }
    
    if(facilityIds.length() == 0 && physicianIds.length() == 0)
      return;
    // Removes the trailing comma, so ids 12 and 15 become "12,15".
    if(facilityIds.length() > 0)
      facilityIds = facilityIds.substring(0, facilityIds.length() -1);
    if(physicianIds.length() > 0)
      physicianIds = physicianIds.substring(0, physicianIds.length() -1);
    
    Uri.Builder b = Uri.parse("https://www.provider-service.example/api/v1/medical_providers/mixed.json").buildUpon();

    if(physicianIds.length() > 0)
      b.appendQueryParameter("physicians", physicianIds);
    if(facilityIds.length() > 0)
      b.appendQueryParameter("medical_facilities", facilityIds);
      

    String url = b.build().toString();
      
    final RemoteUtil.JsonListener providerListener = new RemoteUtil.JsonListener() {
        @Override
        public void onDecodeJson(String url, JSONObject response, final int status, final String errorMsg) {
          mProgressRelativeLayout.setVisibility(View.GONE);
  
          // The whole list, physicians included, is passed on, because the facility step chains
          // into the physician step.
          replaceDataFacilityItems(providersWithMissingData, response);
           
        }
  
        @Override
        public void onRemoteException(Exception e) {
          doSyncError();
        }
    };
    mProgressRelativeLayout.setVisibility(View.VISIBLE);    
    
    RemoteUtil.getJsonFromUrl(url, providerListener);    
  }
       
  /**
   * Copies the name and specialty of each "physicians" entry into every saved physician item with
   * the same id, in place. It then hands the items to DocumentDatabase and returns its result.
   * When the change completes, the listener starts the document service with command 1.
   */
  final boolean replaceDataPhysicianItems(final ArrayList<ProviderDataItem> providersWithMissingData,
      JSONObject response) {
    boolean wait;
    List<MyTalriliaDataItem> items = new ArrayList<MyTalriliaDataItem>();
    List<MyTalriliaDataItem> itemsForUpdate = new ArrayList<MyTalriliaDataItem>();
    
    for(ProviderDataItem p : providersWithMissingData) {
      if(p instanceof PhysicianDataItem) {
        items.add(p);
        itemsForUpdate.add(p);
      }
    }

    JSONArray arr = response.optJSONArray("physicians");
    
    if(arr != null) {
      for(int i = 0; i < arr.length(); i++) {
        // An entry that lacks id, name or specialty throws JSONException; that entry is skipped
        // and the loop moves on to the next one.
        try {
          JSONObject obj = arr.getJSONObject(i);
          int id = obj.getInt("id");
          String name = obj.getString("name");
          String specialty = obj.getString("specialty");
          
          for(MyTalriliaDataItem d : itemsForUpdate) {
            ProviderDataItem p = (ProviderDataItem) d;
            
            if(p.getId() == id) {
              p.setName(name);
              p.setSpecialty(specialty);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    
    DocumentDatabase db = new DocumentDatabase(SavedProviders.this);
    String profileId = AuthCore.getInstance().getMemberId();
    
    DocumentDatabase.DatabaseChangeListener c = new DocumentDatabase.DatabaseChangeListener() {
      @Override
      public void onChangeCompleted() {
          Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
          i.putExtra("command", 1);
          startService(i);
      }

      @Override
      public void problem() {
      }

    };
    wait = db.replaceDataItems(MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, items, itemsForUpdate, profileId, c);

    return wait;

  }

  /**
   * Does the same in-place update for "medical_facilities" entries and stores the facility items.
   * The physician step runs either from the listener's onChangeCompleted or right after the store,
   * depending on what replaceDataItems returns.
   */
  final void replaceDataFacilityItems(final ArrayList<ProviderDataItem> providersWithMissingData,
                                      final JSONObject response) {
    boolean wait;
    List<MyTalriliaDataItem> items = new ArrayList<MyTalriliaDataItem>();
    List<MyTalriliaDataItem> itemsForUpdate = new ArrayList<MyTalriliaDataItem>();
    
    for(ProviderDataItem p : providersWithMissingData) {
      if(p instanceof FacilityDataItem) {
        items.add(p);
        itemsForUpdate.add(p);
      }
    }

    JSONArray arr = response.optJSONArray("medical_facilities");
    
    if(arr != null) {
      for(int i = 0; i < arr.length(); i++) {
        try {
          JSONObject obj = arr.getJSONObject(i);
          int id = obj.getInt("id");
          String name = obj.getString("name");
          String specialty = obj.getString("specialty");
          
          for(MyTalriliaDataItem d : itemsForUpdate) {
            ProviderDataItem p = (ProviderDataItem) d;
            
            if(p.getId() == id) {
              p.setName(name);
              p.setSpecialty(specialty);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    
    DocumentDatabase db = new DocumentDatabase(SavedProviders.this);
    String profileId = AuthCore.getInstance().getMemberId();

    DocumentDatabase.DatabaseChangeListener c = new DocumentDatabase.DatabaseChangeListener() {
        @Override
        public void onChangeCompleted() {
          // When the physician step returns false, this listener starts the sync itself. When it
          // returns true, the sync is left to the physician listener.
          if(replaceDataPhysicianItems(providersWithMissingData, response) == false) {
            Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
            i.putExtra("command", 1);
            startService(i);
          }
        }

        @Override
        public void problem() {
        }

    };
    // When this returns true, the physician step runs only from onChangeCompleted above, if that
    // listener is called.
    wait = db.replaceDataItems(MyTalriliaDocument.DOCUMENT_TYPE.FACILITY, items, itemsForUpdate, profileId, c);

    // Without a pending facility change, go on with the physicians directly
    if(wait || replaceDataPhysicianItems(providersWithMissingData, response))
      return;
    
    Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class); 
    i.putExtra("command", 1);
    startService(i);
  }

  /**
   * Reads FACILITY, then PHYSICIAN, then PROVIDERS_CUSTOM, each read starting from the previous
   * one's callback. Results build up in the two shared lists, and the list is built only after the
   * third read. If onNoKey1 is called at any stage, the chain stops and the list is not rebuilt.
   */
  final void getSavedProviders() {
    final DocumentDatabase db = new DocumentDatabase(SavedProviders.this);
    final String profileId = AuthCore.getInstance().getMemberId();
    final ArrayList<ProviderDataItem> providers = new ArrayList<ProviderDataItem>();
    final ArrayList<ProviderDataItem> providersWithMissingData = new ArrayList<ProviderDataItem>();
    
    MyTalriliaDataItem.MyTalriliaDataItemListener k = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
  
      @Override
      public void onDocumentsRead(List<MyTalriliaDataItem> items) {
        for(MyTalriliaDataItem t : items ) {
          // Each callback casts every item to the class of the document type it requested.
          FacilityDataItem o = (FacilityDataItem) t;
          
          if(TextUtils.isEmpty(o.getName()) == false) {
            providers.add(o); 
          }
          else {
            providersWithMissingData.add(o); 
          }
        }
        MyTalriliaDataItem.MyTalriliaDataItemListener completionListener1 = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
  
          @Override
          public void onDocumentsRead(List<MyTalriliaDataItem> items) {
            for(MyTalriliaDataItem t : items ) {
              PhysicianDataItem o = (PhysicianDataItem) t;
              
              if(TextUtils.isEmpty(o.getName()) == false)
                providers.add(o);
              else 
                providersWithMissingData.add(o); 
            }
            
            MyTalriliaDataItem.MyTalriliaDataItemListener completionListener2 = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
  
              @Override
              public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                for(MyTalriliaDataItem t : items ) {
                  ProviderCustomDataItem o = (ProviderCustomDataItem) t;
                  
                  // Custom items with an empty name are left out entirely; they are neither shown
                  // nor sent to getMissingData.
                  if(TextUtils.isEmpty(o.getName()) == false)
                    providers.add(o);
                }
                
                // The list is drawn before the missing data arrives, so unnamed facility and
                // physician items do not appear until a later reload.
                populateList(providers);
                getMissingData(providersWithMissingData);

              }
  
              @Override
              public void onNoKey1() {
              }
            };
            
            db.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.PROVIDERS_CUSTOM, completionListener2);
            
          }
  
          @Override
          public void onNoKey1() {
          }        
        };
        
        db.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, completionListener1);            
      }
  
      @Override
      public void onNoKey1() {
      }        
    };

    db.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.FACILITY, k);
  }

  private ListView mProvidersList;
  private ImageView mAddButton;
  private View mFooterHolder;
  SavedProvidersListAdapter mAdapter;
  RelativeLayout mProgressRelativeLayout;
  /**
   * Holds "f" or "p" plus an item id for each item already requested since the last onResume.
   */
  private final Set<String> mRequestedIds = new HashSet<String>();

}

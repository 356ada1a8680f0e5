/*
 * Builds request URLs for a provider directory web service, hands them to an injected
 * NetworkResourceCollector, and turns each JSON reply into model objects with Gson, delivering
 * results or errors through listener callbacks. A shared location, guarded by locationLock, must
 * be set first, either by the four-argument constructor or by a setLocation overload. Every lookup
 * method calls assertLocation before any request is made. Replies arrive through the collector's
 * NetworkResourceReceiver, so the manager keeps no per-request state beyond each call's own
 * callback.
 */
package com.lornetra.talriLia.providers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lornetra.talriLia.providers.enums.FacilityType;
import com.lornetra.talriLia.providers.models.Category;
import com.lornetra.talriLia.providers.models.Facility;
import com.lornetra.talriLia.providers.models.Pagination;
import com.lornetra.talriLia.providers.models.Physician;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.models.SearchPagination;
import com.lornetra.talriLia.providers.models.SearchResult;
import com.lornetra.talriLia.providers.models.Subcategory;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderManager {

    /**
     * Configured with LOWER_CASE_WITH_UNDERSCORES, so a camelCase model field such as perPage is
     * matched to the JSON key per_page when replies are parsed.
     */
    final Gson mGson;

    /**
     * These three location fields are written together under locationLock and read together under
     * it, so a reader never pairs one update's latitude with another's longitude. mHasLocation
     * stays false until a location is stored.
     */
    boolean mHasLocation = false;
    double  mLatitude    = 0;
    double  mLongitude   = 0;
    final String mRootURL;
    final Object locationLock = new Object();

    /**
     * Transport abstraction supplied by the caller. This class only ever calls getNetworkResource;
     * each reply or failure comes back through the receiver passed with the URL.
     */
    public static interface NetworkResourceCollector {
        void getNetworkResource(URL url, NetworkResourceReceiver listener );
        void putNetworkResource(URL url, JSONObject json, NetworkResourceReceiver listener);
        void postNetworkResource(URL url, JSONObject json, NetworkResourceReceiver listener);
        void deleteNetworkResource(URL uRL, NetworkResourceReceiver nrr);
    }

    public static interface NetworkResourceReceiver extends ExceptionListener {
        void onResourceReceived( JSONObject json );
    }

    final NetworkResourceCollector mNetwork;
    /**
     * Category ids that getSearchResults joins into the comma-separated categories parameter: the
     * first list for medical_facilities, the second for physicians.
     */
    final static List<Integer> sFacilityIds = Arrays.asList(1,2,3,5,7,8,9,10,11,12,13,14);
    final static List<Integer> sPhysicianIds = Arrays.asList(4);

    public ProviderManager( NetworkResourceCollector resourceCollector, String rootURL ){
        mNetwork = resourceCollector;
        // Strips one trailing slash so the "%s/api/..." templates do not produce a double slash.
        // For example, "root/" becomes "root", while "root" is kept as it is.
        mRootURL = rootURL.endsWith( "/" ) ? rootURL.substring( 0, rootURL.lastIndexOf( "/" ) ) : rootURL;
        mGson = new GsonBuilder().setFieldNamingPolicy( FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES ).create();
    }

    /**
     * Stores the location at once, so lookups can be made without a geocoding round trip.
     */
    public ProviderManager( NetworkResourceCollector resourceCollector, String rootURL, double latitude, double longitude ){
        this( resourceCollector, rootURL );
        setLocation( latitude, longitude );
    }

    /**
     * Stores the coordinates without validating them and marks the location as set. All three
     * writes happen under locationLock, matching the locked reads in the lookup methods.
     */
    private void setLocation( double latitude, double longitude ) {
        synchronized (locationLock) {
            mLatitude = latitude;
            mLongitude = longitude;
            mHasLocation = true;
        }
    }

    public static interface GeocoderListener extends ExceptionListener {
        void onLocationReceived( double latitude, double longitude );
    }

    /**
     * A NaN in either coordinate is reported to the listener, and any previously stored location
     * is left unchanged. Otherwise the location is stored before onLocationReceived is called, so
     * lookups made from that callback already see the new coordinates.
     */
    public void setLocation( double latitude, double longitude, GeocoderListener listener ) {
        if( Double.isNaN( latitude ) || Double.isNaN( longitude ) ){
            listener.onException( new Exception( "Latitude and longitude could not be determined." ) );
        } else{
            setLocation( latitude, longitude );
            listener.onLocationReceived( latitude, longitude );
        }
    }

    final String mGeocode = "%s/api/geocode?address=%s";
    public void setLocation( String geocode, final GeocoderListener listener ){
        // The single-argument URLEncoder.encode uses the platform default charset. An empty
        // address still yields a request with an empty address parameter.
        String url = String.format( mGeocode, mRootURL, URLEncoder.encode( geocode ) );
        try {
            URL u = new URL( url );
            mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                @Override
                public void onResourceReceived(JSONObject json) {
                    // optDouble returns NaN when the key is missing or not numeric. A reply
                    // without "lat" or "lng" therefore reaches the NaN branch of setLocation and
                    // becomes an exception for the listener.
                    double latitude = json.optDouble( "lat" );
                    double longitude = json.optDouble( "lng" );

                    setLocation( latitude, longitude, listener );
                }

                @Override
                public void onException(Exception e) {
                    listener.onException( e );
                }

            } );
        } catch (Exception e) {
            // Catches an invalid URL, or anything the collector throws synchronously, and sends it
            // to the same listener as reply errors.
            listener.onException( e );
        }
    }

    public static interface ExceptionListener {
        void onException( Exception e );
    }

    public static interface CategoryListener extends ExceptionListener {
        void onCategoriesReceived( List<Category> categories );
    }

    public static interface SubcategoryListener extends ExceptionListener {
        void onCategoriesReceived( List<Subcategory> categories );
    }

    /**
     * The %f conversions print six decimals. For example, 12.5 becomes "12.500000", and
     * Locale.ENGLISH keeps the decimal point from turning into a comma.
     */
    final String mFacilityCategories = "%s/api/v1/clinical/medical_facility_categories.json?family_member_id=%s&lat=%f&lng=%f";
    public void getCategories( final String familyMemberId, final CategoryListener listener ){

        double lat, lng;
        synchronized (locationLock) {
            // Runs outside the try block, so an unset location throws a RuntimeException to the
            // caller instead of reaching the listener.
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        final List<Category> list = new ArrayList<Category>();
        String url = String.format( Locale.ENGLISH, mFacilityCategories, mRootURL, familyMemberId, lat, lng );
        try {
            URL u = new URL( url );
            mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                @Override
                public void onResourceReceived( JSONObject json ) {
                    JSONArray categories = json.optJSONArray( "medical_facility_categories" );
                    // A reply without the "medical_facility_categories" array goes to the listener
                    // as an error. Entries that are not objects are skipped rather than failing the
                    // whole list.
                    if( categories == null ) {
                        listener.onException( new Exception( "Categories were missing from the reply." ) );
                        return;
                    }
                    for( int i = 0; i < categories.length(); i++ ){
                        JSONObject obj = categories.optJSONObject( i );
                        if( obj != null ) {
                            String jsonString = obj.toString();
                            // Each entry is serialized back to a string and parsed by Gson, so the
                            // naming policy above maps its keys onto Category fields.
                            list.add(mGson.fromJson(jsonString, Category.class));
                        }
                    }

                    listener.onCategoriesReceived( list );
                }

                @Override
                public void onException(Exception e) {
                    listener.onException( e );
                }
            });
        } catch (Exception e) {
            listener.onException( e );
        }
    }

    final String mSubSpecialtyList = "%s/search/sub_specialty.json?medical_specialty=%d&lat=%f&lng=%f&_=%d";
    /**
     * A providerType of 1 fetches physician sub-specialties from the server. A type of 2 builds
     * the facility list locally from FacilityType without any request. Any other value is reported
     * as an exception.
     */
    public void getSubcategories( final int id, int providerType, final SubcategoryListener listener ) {
        final List<Subcategory> list = new ArrayList<Subcategory>();

        double lat, lng;
        synchronized (locationLock) {
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        if(providerType == 1 ){// physicians
            // The trailing "_" parameter carries the current time in milliseconds, giving each
            // request a distinct URL.
            String url = String.format(Locale.ENGLISH, mSubSpecialtyList, mRootURL, id, lat, lng, System.currentTimeMillis() );
            try {
                URL u = new URL( url );
                mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                    @Override
                    public void onResourceReceived( JSONObject json ) {
                        try {
                            // the parent specialty becomes the "All ..." entry
                            JSONObject title = json.optJSONObject( "medical_specialty" );
                            // A missing "medical_specialty" object makes title null, and the
                            // resulting exception is caught below and sent to the listener. A
                            // parent named "Foo" yields the first entry "All Foo" with the
                            // parent's id.
                            Subcategory t = new Subcategory( title.optInt("id"), String.format( "All %s", title.optString( "name" ) ) );
                            list.add(t);

                            JSONArray subCategories = json.optJSONArray("sub_specialties");
                            for (int i = 0; i < subCategories.length(); i++) {
                                // getJSONObject throws on a non-object entry, so a single bad
                                // entry fails the whole list through the catch. getCategories
                                // handles this case differently by skipping the entry.
                                JSONObject jsonCategory = subCategories.getJSONObject(i);
                                JSONObject nextJSON = jsonCategory.optJSONObject( "medical_specialty" );
                                Subcategory category = new Subcategory( nextJSON.optInt( "id" ), nextJSON.optString( "name" ) );
                                list.add(category);
                            }
                            listener.onCategoriesReceived(list);
                        } catch (Exception e) {
                            listener.onException( e );
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onException( Exception e ) {
                        listener.onException( e );
                    }
                });
            } catch (Exception e) {
                listener.onException( e );
            }
        } else if(providerType == 2) {// medical facilities
            // If getTypeById returns null, neither listener method is called for this request.
            FacilityType type = FacilityType.getTypeById( id );
            if( type != null ) {
                // The "All" entry for the parent comes first, followed by the subcategories in the
                // order type.subCategories() returns them.
                Subcategory t = new Subcategory( type.id(), String.format( "All %s", type.title() ) );
                list.add(t);
                for (FacilityType category : type.subCategories()) {
                    t = new Subcategory( category.id(), category.title() );
                    list.add(t);
                }
                listener.onCategoriesReceived( list );
            }
        } else {
            // For example, a providerType of 3 produces the message "Provider type was: 3".
            listener.onException( new Exception( String.format( "Provider type was: %d", providerType ) ) );
        }
    }

    public enum SortBy {network,featured,distance};
    public enum ProviderType { medical_facilities, physicians, home_health_care }

    final String mProvidersList = "%s/api/v1/medical_providers.json?search_model=%s&per_page=%d&page=%d&sort_by=%s&family_member_id=%s&lat=%f&lng=%f&distance=%d&_=%d";
    final String mDoctorsList = "&specialties=%d";
    final String mFacilitiesList = "&medical_facility_categories=%d";
    final String mHHCList = "&zip=%s&service_area_type=zip";
    public interface ProvidersListener extends ExceptionListener {
        void onProvidersReceived(List<Provider> providers, Pagination pagination);
    }
    public void getProviders( SortBy sortBy, String familyMemberId, ProviderType providerType, int categoryId, int distance, int page, int perPage, final ProvidersListener listener ) {
        // Passes a null zipCode. The zip value is only placed in the URL for home_health_care.
        getProviders( sortBy, familyMemberId, providerType, categoryId, null, distance, page, perPage, listener );
    }
    public void getProviders(SortBy sortBy, String familyMemberId, ProviderType providerType, int categoryId, String zipCode, int distance, int page, int perPage, final ProvidersListener listener) {

        double lat, lng;
        synchronized (locationLock) {
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        // The enum names are sent as they are, for example
        // search_model=physicians&sort_by=distance.
        String url = String.format(Locale.ENGLISH, mProvidersList, mRootURL, providerType.name(), perPage, page, sortBy.name(), familyMemberId, lat, lng, distance, System.currentTimeMillis() );

        // Chooses a suffix whose single remaining %d is filled with categoryId. For
        // home_health_care, the zip code is formatted in first. With zip "12345" and category 7,
        // the suffix becomes "&medical_facility_categories=7&zip=12345&service_area_type=zip".
        String categoryFormat = "";
        switch( providerType ) {
            case physicians:
                categoryFormat = mDoctorsList;
                break;
            case medical_facilities:
                categoryFormat = mFacilitiesList;
                break;
            case home_health_care:
                categoryFormat = mFacilitiesList + String.format( mHHCList, zipCode );
                break;
        }
        url = url + String.format( categoryFormat, categoryId );

        try {
            URL u = new URL( url );
            mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                @Override
                public void onResourceReceived( JSONObject json ) {
                    try {
                    List<Provider> list = new ArrayList<Provider>();
                    // A missing "results" array or "pagination" object makes the calls below throw
                    // inside this callback. The catch below passes that to the listener's
                    // onException.
                    JSONArray results = json.optJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject object = results.optJSONObject(i);
                        String result = object.toString();
                        // A non-object entry makes optJSONObject return null, and the toString
                        // call then throws into the catch below.
                        list.add(mGson.fromJson(result, Provider.class));
                    }

                    JSONObject cPagination = json.optJSONObject("pagination");
                    String csPagination = cPagination.toString();
                    // Pagination is parsed from the separate "pagination" object, not from the
                    // whole reply.
                    Pagination pagination = mGson.fromJson(csPagination, Pagination.class);
                    listener.onProvidersReceived( list, pagination );
                    } catch (Exception e) {
                        listener.onException( e );
                    }
                }

                @Override
                public void onException(Exception e) {
                    listener.onException( e );
                }
            });
        } catch (Exception e) {
            listener.onException( e );
        }
    }

    /**
     * Detail endpoint for a single physician by id. The family member parameter is appended only
     * when it is non-null.
     */
    final String mDoctorDeep = "%s/api/v1/physician/%d.json?lat=%f&lng=%f&_=%d";
    public interface PhysicianListener extends ExceptionListener {
        void onPhysicianReceived( Physician physician );
    }
    public void getDoctor(int id, String familyMemberId, final PhysicianListener listener) {

        double lat, lng;
        synchronized (locationLock) {
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        String url = String.format(Locale.ENGLISH, mDoctorDeep, mRootURL, id, lat, lng, System.currentTimeMillis() );
        if( familyMemberId != null ) {
            url += "&family_member_id=" + familyMemberId;
        }

        try {
            URL u = new URL( url );
            mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                @Override
                public void onResourceReceived( JSONObject json ) {
                    // Gson parses the whole reply object. This callback has no try block, so a
                    // parse exception leaves it rather than reaching listener.onException.
                    Physician doctor = mGson.fromJson( json.toString(), Physician.class );
                    listener.onPhysicianReceived(doctor);
                }

                @Override
                public void onException(Exception e) {
                    listener.onException( e );
                }
            });
        } catch (Exception e) {
            listener.onException( e );
        }
    }

    /**
     * Same flow as getDoctor, but against the facility detail endpoint and the Facility model.
     */
    final String mFacilityDeep = "%s/api/v1/medical_facility/%d.json?lat=%f&lng=%f&_=%d";
    public interface FacilityListener extends ExceptionListener {
        void onFacilityReceived( Facility facility );
    }
    public void getFacility(int id, String familyMemberId, final FacilityListener listener) {

        double lat, lng;
        synchronized (locationLock) {
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        String url = String.format(Locale.ENGLISH, mFacilityDeep, mRootURL, id, lat, lng, System.currentTimeMillis() );
        if( familyMemberId != null ) {
            url += "&family_member_id=" + familyMemberId;
        }
        try {
            URL u = new URL( url );
            mNetwork.getNetworkResource( u, new NetworkResourceReceiver() {
                @Override
                public void onResourceReceived( JSONObject json ) {
                    // As in getDoctor, there is no try block here, so a parse exception is not
                    // passed to the listener.
                    Facility facility = mGson.fromJson( json.toString(), Facility.class );
                    listener.onFacilityReceived(facility);
                }

                @Override
                public void onException(Exception e) {
                    listener.onException( e );
                }
            });
        } catch (Exception e) {
            listener.onException( e );
        }
    }

    /**
     * Free-text search. The search term is URL-encoded, and sortBy is formatted through toString,
     * which for this SortBy enum is its name.
     */
    final String mProviderSearch = "%s/search/providers?name=%s&lat=%f&lng=%f&format=json&sort_by=%s&page=%d&per_page=%d";
    final String mCategory = "&categories=%s";
    public void getSearchResults( String searchTerm, SortBy sortBy, ProviderType providerType, int page, int perPage, final ProvidersListener listener ) {
        double lat, lng;

        synchronized (locationLock) {
            assertLocation();
            lat = mLatitude;
            lng = mLongitude;
        }

        String url = String.format( Locale.ENGLISH, mProviderSearch, mRootURL, URLEncoder.encode( searchTerm ), lat, lng, sortBy, page, perPage );

        // home_health_care matches neither case and leaves ids null. That call is reported as an
        // exception, and no request is sent.
        List<Integer> ids = null;
        switch( providerType ) {
            case medical_facilities:
                ids = sFacilityIds;
                break;
            case physicians:
                ids = sPhysicianIds;
                break;
        }

        if(  ids == null ) {
            listener.onException( new Exception( "Provider type was not recognized" ) );
        } else {
            // Joins the ids with commas: the first id is written bare and each later one gets a
            // leading comma. The facility list gives "1,2,3,5,7,8,9,10,11,12,13,14", and the
            // physician list gives "4".
            String csIds = "";
            boolean first = true;
            for( int id : ids ) {
                if( first ) {
                    first = false;
                    csIds += id;
                } else {
                    csIds += String.format( ",%d", id );
                }
            }
            url += String.format( mCategory, csIds );
            try {
                URL u = new URL(url);
                mNetwork.getNetworkResource(u, new NetworkResourceReceiver() {
                    @Override
                    public void onResourceReceived(JSONObject json) {
                        try {
                            List<Provider> list = new ArrayList<Provider>();
                            // Unlike getProviders, the strict get* calls are used here, so a
                            // missing "results" array, a non-object entry, or an entry without
                            // "medical_facility" throws into the catch below.
                            JSONArray results = json.getJSONArray( "results" );
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                JSONObject facility = result.getJSONObject( "medical_facility" );
                                String jsonString = facility.toString();
                                // Each result's nested "medical_facility" object is parsed as a
                                // SearchResult and stored in the Provider list, which compiles
                                // only because SearchResult is assignable to Provider.
                                list.add(mGson.fromJson(jsonString, SearchResult.class));
                            }

                            // Pagination is read from the whole reply object as a SearchPagination
                            // and passed where a Pagination is expected.
                            SearchPagination pagination = mGson.fromJson( json.toString(), SearchPagination.class );
                            listener.onProvidersReceived( list, pagination );
                        } catch (Exception e) {
                            listener.onException(e);
                        }

                    }

                    @Override
                    public void onException(Exception e) {
                        listener.onException(e);
                    }
                });
            } catch (Exception e) {
                listener.onException(e);
            }
        }
    }

    /**
     * Reads mHasLocation without taking the lock itself. Each caller invokes it inside its own
     * synchronized block on locationLock, so the check and the coordinate reads see the same
     * update.
     */
    private void assertLocation() {
        if( !mHasLocation ) {
            throw new RuntimeException( "Location has not been set." );
        }
    }

}

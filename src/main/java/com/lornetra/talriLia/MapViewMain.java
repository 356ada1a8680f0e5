/*
 * Shows a map centred on providers passed in through the launching intent's "locationsList" extra,
 * plus the user's own location. Each provider becomes a marker whose snippet holds its id, and the
 * map zooms and centres on the box around all markers. Tapping a marker looks up every provider at
 * the same microdegree point. A lone provider gets a popup view: a premium layout with an address
 * and an async thumbnail, or a plain address layout. Several providers at one point are fanned out
 * by two extra "spider" overlays, one for the lines and one for the items. Clicking a popup opens
 * a detail activity chosen by provider type.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.view.provider.FacilityDeep;
import com.lornetra.talriLia.view.provider.PhysicianDeep;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapViewMain extends MapActivity
{
		
		MapView mMapView;
		MapController mapController;
		/**
		 * Created in onCreate; onStart and onStop switch its location updates on and off so they
		 * run only while the activity is visible.
		 */
		MyLocationOverlay myLocationOverlay = null;
		List<Overlay> overlays;
		/**
		 * Read from the intent in addPoints; the provider lookups below scan it linearly by index.
		 */
		TalriliaProvidersList locationsList;
		/**
		 * mLat and mLng come from the intent's LATITUDE/LONGITUDE extras (0 if absent) and are
		 * only forwarded to the detail page; they do not position this map.
		 */
		private double mLat;
		private double mLng;
		private String mSessionId;
		
		//Task being executed in background for the POP_UP menu
		private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	        /**
	         * A weak reference lets a pending download finish without keeping a closed popup's
	         * ImageView alive; if the view is gone, the result is dropped.
	         */
	        private final WeakReference<ImageView> imageViewReference;

	        public BitmapDownloaderTask(ImageView imageView) {
	            imageViewReference = new WeakReference<ImageView>(imageView);
	        }

	        @Override
	        protected Bitmap doInBackground(String... params) {
	            // Runs off the main thread; params[0] is the image URL, and a null result means
	            // the download failed.
	            return downloadBitmap(params[0]);
	        }

	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	            // A cancelled task sets a null bitmap, so the view is cleared instead of showing a
	            // late image.
	            if (isCancelled()) {
	                bitmap = null;
	            }

	            if (imageViewReference != null) {
	                ImageView imageView = imageViewReference.get();
	                if (imageView != null) {
	                	imageView.setImageBitmap(bitmap);
	                }
	            }
	        }
	    }
		
		//Class to Asynchronously download the thumbnails
		//of the providers for the popup menu
		private class ImageDownloader {

			public ImageDownloader() {}

		    /**
		     * Every call starts a new task with no caching, so reopening a popup downloads the
		     * thumbnail again.
		     */
		    public void downloadImage(String url, ImageView imageView) {
		        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
		        task.execute(url);
		    }
		}

		//Method to Download resources for the popup
		static Bitmap downloadBitmap(String url) {
		    // Blocking GET that returns a bitmap only for an HTTP 200 with a body; any other
		    // status, a missing entity or an exception is logged and gives null. It must run off
		    // the main thread, as BitmapDownloaderTask does.
		    final DefaultHttpClient client = new DefaultHttpClient();
		    final HttpGet getRequest;
		    try {
		        // HttpGet rejects a malformed URL with a runtime exception, caught here so the
		        // caller just gets null.
		        getRequest = new HttpGet(url);
		    } catch (RuntimeException e) {
		        Log.w("MapViewMain ImageDownloader", "Invalid bitmap url " + url + "\n" + e.toString());
		        return null;
		    }

		    try {
		        HttpResponse response = client.execute(getRequest);
		        final int statusCode = response.getStatusLine().getStatusCode();
		        if (statusCode != HttpURLConnection.HTTP_OK) { 
		            Log.w("MapViewMain ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url); 
		        } else {
		            final HttpEntity entity = response.getEntity();
		            if (entity != null) {
		                InputStream inputStream = null;
		                Bitmap bitmap = null;
		                try {
		                    inputStream = entity.getContent(); 
		                    // decodeStream returns null when the bytes are not a decodable image,
		                    // so null can come back even on a 200.
		                    bitmap = BitmapFactory.decodeStream(inputStream);


		                    return bitmap;
		                } finally {
		                    if (inputStream != null) {
		                        inputStream.close();  
		                    }
		                    // Runs even after the return above, releasing the entity's connection
		                    // back to the client.
		                    entity.consumeContent();
		                }
		            }
		        }
		    } catch (IllegalStateException e) {
		        // Aborting the request releases the connection after a failed transfer; the
		        // specific catches come before the general Exception.
		        getRequest.abort();
		        Log.w("MapViewMain ImageDownloader", "IllegalStateException while retrieving bitmap from " + url + "\n" + e.toString());
		    } catch (IOException e) {
		        getRequest.abort();
		        Log.w("MapViewMain ImageDownloader", "IOException while retrieving bitmap from " + url + "\n" + e.toString());
		    } catch (Exception e) {
		        getRequest.abort();
		        Log.w("MapViewMain ImageDownloader", "Exception while retrieving bitmap from " + url + "\n" + e.toString());
		    } 
		    return null;
		}

	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState); 
	        setContentView(R.layout.map_main);
	        // The session id is taken from saved state first, falling back to the launching
	        // intent's extras.
	        mSessionId = savedInstanceState != null ? savedInstanceState.getString("sessionId"): null;
	        if (mSessionId == null) {
	        	Bundle extras = this.getIntent().getExtras();
	            mSessionId = (extras != null) ? extras.getString("sessionId") : null;

	        }  
	        
	        mMapView = (MapView)findViewById(R.id.mapview);       
	        mapController = mMapView.getController();
	                
	        //Enabling the Zoom Control on the Map View
	        mMapView.setBuiltInZoomControls(true);
	        // This is the MapView's live overlay list, so adding or removing entries changes what
	        // is drawn; the spider code relies on that.
	        overlays = mMapView.getOverlays();
	        
	        //Creating myLocationOverlay object
			myLocationOverlay = new MyLocationOverlay(MapViewMain.this, mMapView);
			
			/* Adding the object to the overlay */
			overlays.add(myLocationOverlay);
			
			myLocationOverlay.enableMyLocation();
			
			// Zoom 14 holds only until addPoints zooms to the providers' span.
			mapController.setZoom(14); // Zoom 1 is world view
	       
	        mLat = getIntent().getDoubleExtra("LATITUDE", 0);
	        mLng = getIntent().getDoubleExtra("LONGITUDE", 0);
	        
	        // Initial center of the map, in microdegrees
	        double latitude = 39724978.0;
	        double longitude = -105109549.0;
	        // 39724978 microdegrees is 39.724978 degrees; addPoints replaces this centre whenever
	        // the list is non-empty.
	        mapController.animateTo(getGeoPoint(latitude,longitude));

	        addPoints();	        
	    }
	    
	    public void addPoints() { 
	    	
	    	// The provider list comes from the same intent as the coordinates; the rest of the
	    	// activity reads locationsList.
	    	Bundle extras = getIntent().getExtras();                   
	        locationsList = extras.getParcelable("locationsList");
	          
	    	Drawable marker = getResources().getDrawable(R.drawable.red_dot);
			// Overlay holding one marker per provider
			CustomItemizedOverlay myItemizedOverlay = new CustomItemizedOverlay(this, marker,mMapView);
			
	          // 1000 lies outside every valid latitude and longitude, so it marks a bound not yet
	          // set and the first provider sets all four.
	          double southernmostLatitude = 1000;
	          double northernmostLatitude = 1000;
	          double easternmostLongitude = 1000;
	          double westernmostLongitude = 1000;
	          if(locationsList != null){
				for(int i=0; i<locationsList.size(); i++){
					// Coordinates are stored as strings in degrees; a non-numeric value makes
					// parseDouble throw NumberFormatException.
					double lat = Double.parseDouble(locationsList.get(i).lat);
					double lng = Double.parseDouble(locationsList.get(i).lng);

	                  if(northernmostLatitude == 1000 || lat > northernmostLatitude){
	                        northernmostLatitude = lat;
	                  }
	                  if(southernmostLatitude == 1000 || lat < southernmostLatitude){
	                        southernmostLatitude = lat;
	                  }
	                  if(easternmostLongitude == 1000 || lng > easternmostLongitude){
	                        easternmostLongitude = lng;
	                  }
	                  if(westernmostLongitude == 1000 || lng < westernmostLongitude){
	                        westernmostLongitude = lng;
	                  }
	                    
	                  // Degrees become microdegrees (39.7 to 39700000), and the snippet carries
	                  // the provider id as text, parsed back in drawPopupWindow.
	                  OverlayItem overlayItem = new OverlayItem(getGeoPoint(lat*1E6, lng*1E6), locationsList.get(i).name,  locationsList.get(i).id + ""); 

			  		myItemizedOverlay.addOverlay(overlayItem); //This will add popUp menu to the map
			  		
				}//end of For loop
			}
	        // With no providers the map keeps the fixed initial centre and zoom 14.
	        if(locationsList != null && locationsList.size() > 0)
	        {
	        	double latSpan = getSpan(northernmostLatitude, southernmostLatitude);
	    		double lngSpan = getSpan(easternmostLongitude, westernmostLongitude);

	    		// Spans are in microdegrees: north 39.8 and south 39.6 give 0.2, so 200000. A
	    		// single provider gives a span of 0.
	    		mapController.zoomToSpan(Double.valueOf(latSpan*1E6).intValue(), Double.valueOf(lngSpan*1E6).intValue());

	            // Centres on the middle of the bounding box, not on the mean of the points.
	            mapController.animateTo(getGeoPoint(getCenterValue(northernmostLatitude, southernmostLatitude)*1E6,getCenterValue(easternmostLongitude, westernmostLongitude)*1E6));
	            
	        }
			// Added after the location overlay, so the markers are drawn above it.
			overlays.add(myItemizedOverlay);
	  }
	    
	  /*
	     * Get difference between two numbers
	     */
	    private double getSpan(double lat1, double lat2)
	    {
	  		// Absolute difference: (-104.8, -105.0) and (-105.0, -104.8) both give 0.2.
	  		double span = lat1 - lat2;
	  		if(span < 0)
	  		{
	  			return -span;
	  		}
	  		else return span;
	    }
		 /*
		 * Get the Center of two numbers
		 */
		 
		 public double getCenterValue(double lat1, double lat2)
			{
				double result = (lat1 + lat2) / 2 ;
				return result;
			} 

		public GeoPoint getGeoPoint(double lat, double lng)
	        {
	        	// intValue truncates toward zero, so 39724978.9 becomes 39724978; callers pass
	        	// microdegrees.
	        	GeoPoint geopoint = new GeoPoint(Double.valueOf(lat).intValue(),Double.valueOf(lng).intValue());
	        	return geopoint;
	        }
		 
		@Override
		protected boolean isRouteDisplayed() {
			return false;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Pairs with onStop so location updates run only while the activity is visible.
			myLocationOverlay.enableMyLocation();
		}
		
		@Override
		public void onStop() {
			myLocationOverlay.disableMyLocation();
			super.onStop();
		}
		
		private ArrayList<TalriliaProvider> getProvidersAtLocation(long _lat, long _lng) {
			// Converts each provider exactly as the markers were built, so providers at the same
			// address return together. A point matching no provider gives an empty list.
			ArrayList<TalriliaProvider> result = new ArrayList<TalriliaProvider>();

			for(int i=0; i<locationsList.size(); i++) {
				double lat = Double.parseDouble(locationsList.get(i).lat)*1E6;
				double lng = Double.parseDouble(locationsList.get(i).lng)*1E6;
				// Compares in microdegrees truncated to int, as the GeoPoints were made.
				if((int) lat == _lat && (int) lng == _lng) {
					result.add(locationsList.get(i));
				}
			}
			return result;
		}
		
		
		// Creating a CustomItemized Overlay Class

		class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
			/**
			 * Backing list for createItem and size; addOverlay calls populate after each add so
			 * ItemizedOverlay sees the new item.
			 */
			ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
					
			/**
			 * Child count of the MapView recorded right after a popup is added, so the popup sits
			 * at index lastView-1; it is -1 before any popup.
			 */
			private int lastView;
			private Context mContext;
			private MapView mMapView;
			String mSnippet;
			/**
			 * Both spider overlays are non-null only while a spider is open, and they are set only
			 * on the overlay that created them.
			 */
			CustomItemizedOverlay spiderOverlayItems;
			private CustomItemizedOverlay spiderOverlayLines;
			/**
			 * Kept from the latest draw pass so onTap can hand a canvas to drawPopupWindow.
			 */
			private Canvas mCanvas;
			public CustomItemizedOverlay(Context context,	
				Drawable defaultMarker, MapView mapView) {
				// boundCenterBottom anchors each marker's bottom centre on its point.
				super(boundCenterBottom(defaultMarker));	
				mContext = context;
				mMapView = mapView;
				lastView = -1;
				
			}
			
			public void addOverlay(OverlayItem overlay) {
		    	mOverlays.add(overlay);
		    	populate();
			}
			
			@Override
			protected OverlayItem createItem(int i) {	
				return mOverlays.get(i);
			}
			
			@Override
			public int size() {	
				return mOverlays.size();
			}
			
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				mCanvas = canvas;
				super.draw(canvas, mapView, shadow);
			}
			
			@Override
			protected boolean onTap(int index) {
				// Check if we're displaying a spider item.
				// If so, remove it.
				boolean markerChanged = false;
				// Any marker tap first removes an open spider. markerChanged is then passed as the
				// spider flag, so a tap on a shared-point marker shows its popup instead of a new
				// spider.
				if (spiderOverlayItems != null) {
					overlays.remove(spiderOverlayItems);
					overlays.remove(spiderOverlayLines);
					spiderOverlayItems = null;
					spiderOverlayLines = null;
					populate();
					markerChanged = true;
				}

				// The snippet holds the provider id as text.
				mSnippet = mOverlays.get(index).getSnippet();
				drawPopupWindow(mCanvas, index, mMapView, false, markerChanged);
				return true;
			}
			
			@Override
			public boolean onTap(GeoPoint p, MapView mapView) {
				if (spiderOverlayItems != null) {
					overlays.remove(spiderOverlayItems);
					overlays.remove(spiderOverlayLines);
					spiderOverlayItems = null;
					spiderOverlayLines = null;
					populate();
				}
				// A tap anywhere removes the open popup, if its recorded position still fits the
				// current child count.
				if (lastView > 0 && lastView >= mMapView.getChildCount()) {
					mMapView.removeViewAt(lastView-1);
					lastView = mMapView.getChildCount();
				}
				// super.onTap calls onTap(int) when the tap hits a marker.
				return super.onTap(p, mapView);
			}

			@Override
			protected boolean hitTest(OverlayItem item, Drawable drawable, int i, int j) {
				return super.hitTest(item, drawable, i, j);
			}

			private void makeSpider(OverlayItem item, ArrayList<TalriliaProvider> pvds, boolean drawLines) {
				// Builds a 1 dp black stroke for the spider lines.
				Paint lineColor = new Paint();
				lineColor.setAntiAlias(true);
				lineColor.setColor(Color.BLACK);
				lineColor.setStyle(Style.STROKE);
				lineColor.setStrokeWidth(1);
				
				Projection projection = mMapView.getProjection();
				Point p = new Point();
				projection.toPixels(item.getPoint(), p);
				
				// Positions follow a spiral: the radius grows with the angle (r = dr + alpha*pad),
				// and the angle advances by the chord angle 2*asin(d/(2r)), so neighbours are
				// about d pixels apart. At density 1 the first point has r = 20 + 2.356*7 ≈ 36.5
				// and x ≈ -25.8, y ≈ 25.8; alpha then grows by 2*asin(30/73) ≈ 0.847.
				float alpha = (float)(3*Math.PI/4);
				float r0 = (float)pixFromDp(30);
				float dr = (float)pixFromDp(20);
				int pad = (int)pixFromDp(7);
				
				// The bounds start at 0, so the box always includes the centre (0,0) where the
				// lines meet.
				float minX = 0;
				float maxX = 0;
				float minY = 0;
				float maxY = 0;
				
				List<PointF> points = new ArrayList<PointF>();
				for (int i = 0; i < pvds.size(); ++i) {
					float r = dr+alpha*pad;
					float spiderX = (float)(r*Math.cos(alpha));
					float spiderY = (float)(r*Math.sin(alpha));

					float d = r0; // Drawable width
					// r is always at least 36.5 px at density 1, so d/(2r) stays below 1 and asin
					// is defined.
					alpha += 2*Math.asin(d/(2*r));
					points.add(new PointF(spiderX, spiderY));
					minX = Math.min(minX, spiderX);
					maxX = Math.max(maxX, spiderX);
					minY = Math.min(minY, spiderY);
					maxY = Math.max(maxY, spiderY);
				}
				if (drawLines) {
	                // Create a bitmap showing the lines.
	                Bitmap bitmap = Bitmap.createBitmap(Math.max((int)(maxX-minX), 1), Math.max((int)(maxY-minY), 1), Bitmap.Config.ARGB_8888);
	                Canvas canvas = new Canvas(bitmap);

	                for (int i = 0; i < pvds.size(); ++i) {
	                	PointF p2 = points.get(i);
	                	// Shifts into bitmap coordinates, where the centre lands at (-minX,
	                	// -minY).
	                	float spiderX = p2.x-minX;
	                	float spiderY = p2.y-minY;

	                	Path linePath = new Path();
	                	linePath.moveTo(spiderX,spiderY);
	                	linePath.lineTo(-minX, -minY);
	                	canvas.drawPath(linePath, lineColor);
	                }

	                Drawable drawableBitmap = new BitmapDrawable(getResources(), bitmap);
	                // Bounds are relative to the item's point, so the bitmap's centre pixel sits
	                // on the tapped location.
	                drawableBitmap.setBounds((int)minX, (int)minY, (int)maxX, (int)maxY);
	                OverlayItem ovlItem = new OverlayItem(item.getPoint(), "", "-1");
	                ovlItem.setMarker(drawableBitmap);
	                addOverlay(ovlItem);
				} else {
					for (int i = 0; i < pvds.size(); ++i) {
						PointF p2 = points.get(i);
						// Screen offsets are turned back into GeoPoints at the current zoom, so
						// the fan stays fixed geographically afterwards.
						OverlayItem o = new OverlayItem(projection.fromPixels((int)(p.x+p2.x), (int)(p.y+p2.y)), pvds.get(i).name, pvds.get(i).id+"");
						addOverlay(o);
		            }
				}
			}
			
			private void drawPopupWindow(Canvas canvas, int index, MapView mapView, boolean isShadow, boolean spider) {
				OverlayItem item = mOverlays.get(index);
				// Every provider at exactly the tapped item's microdegree point.
				ArrayList<TalriliaProvider> pvds = getProvidersAtLocation(item.getPoint().getLatitudeE6(), item.getPoint().getLongitudeE6());
				final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				GeoPoint point = item.getPoint();
				// The popup is anchored at the point by its bottom centre, shifted 1 px left and
				// 22 px up so it sits above the marker.
				MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, -1, -22, MapView.LayoutParams.BOTTOM_CENTER);

				mapController.animateTo(getGeoPoint(item.getPoint().getLatitudeE6(), item.getPoint().getLongitudeE6()));
				
				// Removes the previous popup before another is added.
				if (lastView > 0 && lastView >= mapView.getChildCount()) {
					mapView.removeViewAt(lastView-1);
					lastView = mapView.getChildCount();
				}
				
				mSnippet = item.getSnippet();
				// The snippet must be a numeric id; parseLong throws NumberFormatException
				// otherwise.
				final long pvdId = Long.parseLong(mSnippet.trim());
				// Only display a popup window if there's only one provider at the spot.
				TalriliaProvider pvd = getProvider(pvdId);
				// With three providers at one point and no spider just dismissed, a spider is
				// built; otherwise the tapped provider's popup is shown.
				if (pvds.size() > 1 && !spider) {
					Drawable markerSpider = getResources().getDrawable(R.drawable.orange_dot);
					Drawable markerLines = getResources().getDrawable(R.drawable.red_dot);
					// Create a spider overlay of items.
					spiderOverlayItems = new CustomItemizedOverlay(MapViewMain.this, markerSpider, mMapView) {
						@Override
						protected boolean onTap(int index) {
							OverlayItem item = CustomItemizedOverlay.this.spiderOverlayItems.getItem(index);
							for (int i = 0; i < CustomItemizedOverlay.this.mOverlays.size(); ++i) {
								OverlayItem i2 = CustomItemizedOverlay.this.mOverlays.get(i);
								if (item.getSnippet().equals(i2.getSnippet())) {
									return CustomItemizedOverlay.this.onTap(i);
								}
							}
							return true;
						}
						@Override
						public boolean onTap(GeoPoint p, MapView mapView) {
							// A tap inside the spider overlay puts the red marker back on every
							// base item, undoing the hiding below, before normal tap handling.
							for (int i = 0; i < CustomItemizedOverlay.this.mOverlays.size(); ++i) {
								OverlayItem item = CustomItemizedOverlay.this.mOverlays.get(i);
								item.setMarker(markerLines);
							}
							CustomItemizedOverlay.this.populate();
							return super.onTap(p, mapView);
						}
						@Override
						public void draw(Canvas canvas, MapView mapView, boolean shadow) {
							// Passes shadow as false in both draw passes, so no shadow image is
							// drawn for these markers.
							super.draw(canvas, mapView, false);
						}
					};
					
					// The lines overlay refuses every tap, so taps pass to the other overlays.
					spiderOverlayLines = new CustomItemizedOverlay(MapViewMain.this, markerLines, mMapView) {
						@Override
						protected boolean onTap(int index) {
							return false;
						}
						@Override
						public boolean onTap(GeoPoint p, MapView mapView) {
							return false;
						}
						@Override
						public void draw(Canvas canvas, MapView mapView, boolean shadow) {
							super.draw(canvas, mapView, false);
						}
					};

					// Lines are added before the items, so the fanned-out markers draw on top of
					// them.
					overlays.add(spiderOverlayLines);
					spiderOverlayLines.makeSpider(item, pvds, true);

	                overlays.add(spiderOverlayItems);
					spiderOverlayItems.makeSpider(item, pvds, false);

					// Hide the clicked pin item.
					ShapeDrawable dr = new ShapeDrawable();
					// Every base marker whose snippet matches an id at this point gets the empty
					// ShapeDrawable, which has no shape and draws nothing.
					for (int i = 0; i < mOverlays.size(); ++i) {
						OverlayItem item2 = mOverlays.get(i);
						for (int j = 0; j < pvds.size(); ++j) {
							if (item2.getSnippet().equals(pvds.get(j).id+"")) {
								item2.setMarker(dr);
							}
						}
					}
					// Repopulates so the hidden markers take effect.
					populate();
	                return;
				} else if (isProviderPremium(pvdId)) {
					LinearLayout popupWindow = (LinearLayout) layoutInflater.inflate(R.layout.location_dialog_premium, null);
					TextView title = (TextView)popupWindow.findViewById(R.id.loc_dialog_title);
					ImageView image = (ImageView)popupWindow.findViewById(R.id.loc_dialog_image);
					TextView add1 = (TextView) popupWindow.findViewById(R.id.loc_dialog_add1);
					TextView add2 = (TextView) popupWindow.findViewById(R.id.loc_dialog_add2);
					TextView err = (TextView) popupWindow.findViewById(R.id.loc_dialog_er_text);
					TextView tagTxt = (TextView) popupWindow.findViewById(R.id.loc_dialog_tag_text);
					String url = getImageUrlForProvider(pvdId);
					title.setText(item.getTitle());
					
					
					// A null, blank or literal "null" tag removes its row instead of showing it
					// empty.
					if(pvd.erTag == null || pvd.erTag.trim().length() == 0 || pvd.erTag.trim().equalsIgnoreCase("null")) {
						popupWindow.removeView(err);
					} else {
						err.setText(pvd.erTag);
					}

					if(pvd.providerTag == null || pvd.providerTag.trim().length() == 0 || pvd.providerTag.trim().equalsIgnoreCase("null")) {
						popupWindow.removeView(tagTxt);
					} else {tagTxt.setText(pvd.providerTag);}
					add1.setText(pvd.street);
					add2.setText(pvd.city +", "+ pvd.state + " " + pvd.zip);
					
					// The popup is shown at once, and the thumbnail fills in when its download
					// finishes.
					ImageDownloader downloader = new ImageDownloader();
				    downloader.downloadImage(url, image);

					mapView.addView(popupWindow, params);
					// Records the popup's position for the later removal checks.
					lastView = mapView.getChildCount();

					popupWindow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// The provider is looked up again by id when clicked.
							showProviderDetailPage(getProvider(pvdId));
						}
					});
				} else {
					LinearLayout popupWindow = (LinearLayout) layoutInflater.inflate(R.layout.location_dialog, null);
					TextView title = (TextView)popupWindow.findViewById(R.id.loc_dialog_title);
					TextView text = (TextView) popupWindow.findViewById(R.id.loc_dialog_address);

					title.setText(item.getTitle());
					text.setText(pvd.street+", "+pvd.city+", "+pvd.state+" "+pvd.zip);
					
					mapView.addView(popupWindow, params);
					lastView = mapView.getChildCount();

					popupWindow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							showProviderDetailPage(getProvider(pvdId));
						}
					});
				}
			}

			final void showProviderDetailPage(TalriliaProvider pvd) {
		   		// The map's incoming coordinates are forwarded so the detail page receives the
		   		// same LATITUDE/LONGITUDE extras.
		   		Intent intent = new Intent();
		   		intent.putExtra("PROVIDER_ID", (int)pvd.id);
		   		intent.putExtra("LATITUDE", (double)mLat);
		   		intent.putExtra("LONGITUDE", (double)mLng);
		   		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant
		   		// and NullPointerException for null. The default branch runs only for constants
		   		// not listed here.
		   		switch (ProviderManager.ProviderType.valueOf(pvd.providerType)) {
	
		        	case medical_facilities :
					case home_health_care :
		        		intent.setClass(mContext, FacilityDeep.class);
		        		startActivity(intent);
		        		break;
		        	case physicians:
		        		// Create an Intent to start another Activity
		        		intent.setClass(mContext, PhysicianDeep.class);
		        		startActivity(intent);
		        		break;
		        	default: // Unknown provider type - bail out
		        		Toast.makeText(mContext, "An error occurred while finding that provider. Please try again.", Toast.LENGTH_LONG).show();
		        		MapViewMain.this.finish();
		   		}		   				
			}

			/**
			 * Returns the first entry with this id, or null when none matches.
			 */
			final TalriliaProvider getProvider(long id) {
				for (int i = 0; i < locationsList.size(); ++i) {
					if (locationsList.get(i).id == id) {
						return locationsList.get(i);
					}
				}
				return null;
			}

			/**
			 * True if any entry with this id is premium.
			 */
			private boolean isProviderPremium(long id) {
				for (int i = 0; i < locationsList.size(); ++i) {
					if (id == locationsList.get(i).id) {
						if(locationsList.get(i).isPremium)
							return true;
					}
				}
				return false;
			}
			
			/**
			 * With duplicate ids the last match wins; with none the result is null.
			 */
			private String getImageUrlForProvider(long id) {
				String url = null;
				for (int i = 0; i < locationsList.size(); ++i) {
					if (id == locationsList.get(i).id) {
						url = locationsList.get(i).imgUrl;
					}
				}
				return url;
			}			
		}
		
		//Method to convert Density Pixels
		private int pixFromDp(int dp)
		{
			// Converts dp to pixels for the current screen and truncates: 30 dp at density 2.0
			// gives 60 px.
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMapView.getContext().getResources().getDisplayMetrics());
		}
}

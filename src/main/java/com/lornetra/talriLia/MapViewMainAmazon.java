/*
 * Shows the providers passed in the launching intent as markers on an Amazon map, zoomed to their
 * bounding box, next to the device's own location. Tapping a marker anchors a popup bubble to it.
 * Premium providers get a richer layout with tags and an image that is downloaded on a background
 * task. When several providers share exactly the same point, the tap instead fans them out on a
 * spiral of separate markers joined to that point by lines, and hides the stacked originals.
 * Tapping a popup opens a detail screen chosen by provider type. The popup view and the two spider
 * overlays are kept in fields so that the next tap can remove them.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.amazon.geo.maps.Projection;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.view.provider.FacilityDeep;
import com.lornetra.talriLia.view.provider.PhysicianDeep;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapViewMainAmazon extends MapActivity {

	MapView mMapView;
	MapController mapController;
	/**
	 * Live overlay list of mMapView. CustomItemizedOverlay adds and removes the spider overlays
	 * here directly, so each change shows on the next redraw.
	 */
	List<Overlay> overlays;
	/**
	 * The providers from the intent. It is also the lookup table for ids, premium flags, image
	 * URLs and shared positions, so those helpers rely on addPoints having filled it with a
	 * non-null list.
	 */
	TalriliaProvidersList locationsList;
	MyLocationOverlay myLocationOverlay = null;
	/**
	 * Position from the launching intent, 0.0 when absent. It does not move the map; it is only
	 * forwarded unchanged to the detail screen.
	 */
	private double mLat;
	private double mLng;
	/**
	 * Taken from the saved state first, then from the intent extras; it stays null if neither
	 * holds it.
	 */
	private String mSessionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MARK", "MapViewMain target: "
				+ NonDbConstants.TargetHelper.TARGET_STORE.values()[NonDbConstants.TargetHelper.getTarget()]);
		setContentView(R.layout.map_main_amazon);
		mSessionId = savedInstanceState != null ? savedInstanceState.getString("sessionId") : null;
		if (mSessionId == null) {
			final Bundle extras = getIntent().getExtras();
			mSessionId = extras != null ? extras.getString("sessionId") : null;
		}
		mMapView = (MapView) findViewById(R.id.mapview);

		mapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		overlays = mMapView.getOverlays();
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		overlays.add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		// Starting zoom and centre. addPoints replaces both with the providers' bounding box when
		// the list has at least one entry, so these only remain for an empty or missing list.
		mapController.setZoom(14);
		mLat = getIntent().getDoubleExtra("LATITUDE", 0.0);
		mLng = getIntent().getDoubleExtra("LONGITUDE", 0.0);
		mapController.animateTo(getGeoPoint(39.72497800000000 * 1E6, -105.10954900000000 * 1E6));

		addPoints();

	}

	public void addPoints() {
		locationsList = (TalriliaProvidersList) getIntent().getExtras().getParcelable("locationsList");
		Drawable defaultMarker = getResources().getDrawable(R.drawable.red_dot);
		// add drawable
		CustomItemizedOverlay itemizedOverlay = new CustomItemizedOverlay(this, defaultMarker, mMapView);

		// 1000 lies outside any valid latitude or longitude, so it marks a bound that is not set
		// yet; the first provider sets all four bounds.
		double maxLat = 1000;
		double minLat = 1000;
		double maxLong = 1000;
		double minLong = 1000;

		if (locationsList != null) {
			for (int i = 0; i < locationsList.size(); i++) {
				double tempLat = Double.parseDouble(locationsList.get(i).lat);
				double tempLong = Double.parseDouble(locationsList.get(i).lng);
				if (maxLat == 1000 || tempLat > maxLat)
					maxLat = tempLat;
				if (minLat == 1000 || tempLat < minLat)
					minLat = tempLat;
				if (maxLong == 1000 || tempLong > maxLong)
					maxLong = tempLong;
				if (minLong == 1000 || tempLong < minLong)
					minLong = tempLong;

				// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated. The
				// snippet carries the provider id as text, which later taps parse back to find the
				// provider.
				OverlayItem overlayitem = new OverlayItem(getGeoPoint(tempLat * 1E6, tempLong * 1E6), locationsList
						.get(i).name, locationsList.get(i).id + "");

				// add overlay
				itemizedOverlay.addOverlay(overlayitem);
			}

		}
		if (locationsList != null) {
			if (locationsList.size() > 0) {
				// Example: latitudes 39.70 and 39.74 give a span of 0.04, passed as 40000
				// microdegrees, and a centre of 39.72 (39720000). zoomToSpan picks the zoom level,
				// then animateTo centres the box.
				mapController.zoomToSpan(Double.valueOf(getSpan(maxLat, minLat) * 1E6).intValue(), Double.valueOf(
						getSpan(maxLong, minLong) * 1E6).intValue());
				mapController.animateTo(getGeoPoint(getCenterValue(maxLat, minLat) * 1E6, getCenterValue(maxLong,
						minLong) * 1E6));
			}
		}
		// Added after the location overlay, so the markers draw above it.
		overlays.add(itemizedOverlay);

	}

	/**
	 * Absolute difference, so argument order does not matter: getSpan(1.5, 2.0) and getSpan(2.0,
	 * 1.5) both return 0.5.
	 */
	private double getSpan(double top, double bottom) {
		double difference = top - bottom;
		if (difference < 0) {
			return difference * -1;
		}
		return difference;
	}

	public double getCenterValue(double max, double min) {

		return ((max + min) / 2);
	}

	/**
	 * Expects values already in microdegrees. intValue truncates toward zero, so 39724978.4
	 * becomes 39724978.
	 */
	public GeoPoint getGeoPoint(double lat, double lon) {
		// create a point to put on map
		GeoPoint point = new GeoPoint(Double.valueOf(lat).intValue(), Double.valueOf(lon).intValue());
		return point;
	}

	/**
	 * No route is drawn on this map, so false is reported to the map framework.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop so location updates run only while the activity is visible.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	public void onStop() {
		myLocationOverlay.disableMyLocation();
		super.onStop();
	}

	/**
	 * Scales each provider's coordinates to microdegrees and keeps those exactly equal to the
	 * given point. Callers pass a marker's own GeoPoint values, and a result with more than one
	 * entry triggers the spider layout.
	 */
	private ArrayList<TalriliaProvider> getProvidersAtLocation(long lat, long lng) {
		ArrayList<TalriliaProvider> candidates = new ArrayList<TalriliaProvider>();
		for (int i = 0; i < locationsList.size(); i++) {
			double tempLat = Double.parseDouble(locationsList.get(i).lat) * 1E6;
			double tempLng = Double.parseDouble(locationsList.get(i).lng) * 1E6;
			if (tempLat == lat && tempLng == lng) {
				candidates.add(locationsList.get(i));
			}
		}
		return candidates;
	}

	/**
	 * Blocking download, run off the UI thread by BitmapDownloaderTask. It returns null for a
	 * malformed URL, a non-200 status, a missing entity, an undecodable body or any exception, so
	 * callers must accept null.
	 */
	static Bitmap downloadBitmap(String url) {
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpGet getRequest;
		try {
			getRequest = new HttpGet(url);
		} catch (RuntimeException e) {
			Log.w("MapViewMain ImageDownloader", "Invalid bitmap address " + url + "\n" + e.toString());
			return null;
		}

		try {
			HttpResponse response = client.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("MapViewMain ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (IllegalStateException e) {
			// Aborting the request frees its connection after a failed read.
			getRequest.abort();
			Log.w("MapViewMain ImageDownloader", "IllegalStateException while retrieving bitmap from " + url + "\n"
					+ e.toString());
		} catch (IOException e) {
			// Could provide a more explicit error message for IOException
			getRequest.abort();
			Log.w("MapViewMain ImageDownloader", "IOException while retrieving bitmap from " + url + "\n"
					+ e.toString());
		} catch (Exception e) {
			getRequest.abort();
			Log.w("MapViewMain ImageDownloader", "Exception while retrieving bitmap from " + url + "\n" + e.toString());
		}
		return null;
	}

	/**
	 * Marker overlay backed by mOverlays. The same class is reused through anonymous subclasses
	 * for the temporary spider markers and spider lines.
	 */
	class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Context mContext;
		private MapView mMapView;

		/**
		 * Child count of the map view right after a popup was added, so the popup sits at index
		 * lastView - 1; -1 means no popup has been shown.
		 */
		private int lastView;

		/**
		 * Temporary overlays for one stacked location. Both are set together and are removed and
		 * cleared together on the next tap.
		 */
		CustomItemizedOverlay spiderOverlayItems;
		private CustomItemizedOverlay spiderOverlayLines;
		private Canvas mCanvas;
		String mSnippet;

		public CustomItemizedOverlay(Context context, Drawable defaultMarker, MapView mapView) {
			super(boundCenterBottom(defaultMarker));
			mContext = context;
			mMapView = mapView;
			lastView = -1;
		}

		public void addOverlay(OverlayItem overlay) {
			// populate makes ItemizedOverlay reread size and createItem, so it must follow every
			// change to mOverlays.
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
			// Keeps the last canvas so tap handling can pass it on to drawPopupWindow.
			mCanvas = canvas;
			super.draw(canvas, mapView, shadow);
		}

		@Override
		protected boolean onTap(int i) {
			// True when this tap closed an open spider. drawPopupWindow then shows a single popup
			// even at a stacked point, which is how a tap on a spider item reaches its popup
			// instead of reopening the spider.
			boolean removed = false;
			// remove any spider map
			if (null != spiderOverlayItems) {
				overlays.remove(spiderOverlayItems);
				overlays.remove(spiderOverlayLines);
				spiderOverlayItems = null;
				spiderOverlayLines = null;
				removed = true;
				populate();
			}
			mSnippet = mOverlays.get(i).getSnippet();
			drawPopupWindow(mCanvas, i, mMapView, false, removed);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			if (null != spiderOverlayItems) {
				overlays.remove(spiderOverlayItems);
				overlays.remove(spiderOverlayLines);
				spiderOverlayItems = null;
				spiderOverlayLines = null;
				populate();
			}
			// The popup is removed only when no other child view was added after it. lastView is
			// then reset to the new count.
			if (lastView > 0) {
				if (lastView >= mMapView.getChildCount()) {
					mMapView.removeViewAt(lastView - 1);
					lastView = mMapView.getChildCount();
				}
			}
			// This runs for taps anywhere on the map, so tapping an empty area closes both the
			// spider and the popup.
			return super.onTap(p, mapView);
		}

		@Override
		protected boolean hitTest(OverlayItem item, Drawable drawable, int x, int y) {
			return super.hitTest(item, drawable, x, y);
		}

		private void makeSpider(OverlayItem item, ArrayList<TalriliaProvider> providersAtLocation, boolean getLines) {
			final Paint linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.BLACK);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(1);

			Projection proj = mMapView.getProjection();

			Point pt = new Point();
			proj.toPixels(item.getPoint(), pt);

			// Sizes are set in dp and converted to pixels: the spacing between items along the
			// spiral, the spiral's inner radius, and its growth per radian.
			final float ITEM_W = pixFromDp(30);
			final float BASE_RADIUS = pixFromDp(20);
			final float V_SPACING = pixFromDp(7);

			// The bounds, like the offsets, are relative to pt, which is their origin; the line
			// bitmap below depends on these values, so change both together.
			float minX = 0;
			float maxX = 0;
			float minY = 0;
			float maxY = 0;

			// The spiral starts at 135 degrees, which is down and to the left of the point on
			// screen, since y grows downward.
			float rads = 0.75f * (float) Math.PI;
			List<PointF> offsets = new ArrayList<PointF>();

			// place the items on a spiral around the tapped point
			for (int i = 0; i < providersAtLocation.size(); i++) {
				// The radius grows with the angle. At density 1 the first item at rads 2.356 has r
				// = 20 + 7 * 2.356 = 36.5, giving x = -25.8 and y = 25.8.
				float r = BASE_RADIUS + V_SPACING * rads;
				float x = (float) (r * Math.cos(rads));
				float y = (float) (r * Math.sin(rads));

				// Adds the angle whose chord at radius r equals ITEM_W, keeping neighbouring items
				// ITEM_W apart: at r = 36.5 the step is 2 * asin(30 / 73) = 0.85 rad. Because r
				// never drops below BASE_RADIUS, the asin argument stays at most 0.75.
				rads += 2 * Math.asin(ITEM_W / (2 * r));
				offsets.add(new PointF(x, y));

				// The bounds start at 0, so the tapped point itself always falls inside the box
				// that the lines bitmap covers.
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
			if (getLines) {
				// The bitmap spans the offsets' bounding box and is at least 1 by 1 pixel.
				// Subtracting minX and minY shifts the coordinates so the tapped point lands at
				// (-minX, -minY).
				Bitmap linesBitmap = Bitmap.createBitmap(Math.max((int) (maxX - minX), 1), Math.max((int) (maxY - minY),
						1), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(linesBitmap);

				for (int i = 0; i < providersAtLocation.size(); i++) {
					final PointF pt2 = offsets.get(i);
					final float x = pt2.x - minX;
					final float y = pt2.y - minY;
					Path path = new Path();
					path.moveTo(x, y);
					path.lineTo(-minX, -minY);
					canvas.drawPath(path, linePaint);
				}
				Drawable marker = new BitmapDrawable(getResources(), linesBitmap);
				// These bounds are relative to the marker's anchor, which puts the bitmap's origin
				// pixel on the tapped point, so each line joins that point to its spider item.
				marker.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
				// The snippet "-1" matches no provider id. This item only carries the line
				// drawing; its overlay rejects taps.
				OverlayItem dummyItem = new OverlayItem(item.getPoint(), "", "-1");
				dummyItem.setMarker(marker);
				this.addOverlay(dummyItem);
			} else {
				for (int i = 0; i < providersAtLocation.size(); i++) {
					final PointF pt2 = offsets.get(i);
					// Pixel offsets measured at the current zoom are turned back into GeoPoints,
					// so each fanned item keeps a fixed map position.
					GeoPoint point = proj.fromPixels((int) (pt.x + pt2.x), (int) (pt.y + pt2.y));
					OverlayItem overlay = new OverlayItem(point, providersAtLocation.get(i).name,
							providersAtLocation.get(i).id + "");
					this.addOverlay(overlay);
				}
			}
		}

		/**
		 * Either shows one popup for the tapped marker or, when several providers share its point
		 * and no spider was just closed, builds the spider and hides the stacked markers.
		 */
		private void drawPopupWindow(Canvas canvas, int index, MapView mapView, boolean forceZoom, boolean removed) {

			OverlayItem selectedOverlay = mOverlays.get(index);

			ArrayList<TalriliaProvider> providersAtLocation = getProvidersAtLocation(selectedOverlay.getPoint()
					.getLatitudeE6(), selectedOverlay.getPoint().getLongitudeE6());

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

			// The point is already in microdegrees, so the animateTo below needs no 1E6 scaling.
			GeoPoint getPoint = selectedOverlay.getPoint();
			// Anchors the popup's bottom centre at the marker, shifted by -1 and -22 pixels so it
			// sits above the dot.
			MapView.LayoutParams teeps = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, getPoint, -1, -22, MapView.LayoutParams.BOTTOM_CENTER);

			// center onscreen
			mapController.animateTo(getGeoPoint(selectedOverlay.getPoint().getLatitudeE6(), selectedOverlay.getPoint()
					.getLongitudeE6()));

			if (lastView > 0) {
				if (lastView >= mapView.getChildCount()) {
					mapView.removeViewAt(lastView - 1);
					lastView = mapView.getChildCount();
				}
			}

			mSnippet = selectedOverlay.getSnippet();
			// The snippet holds the provider id as text, as set in addPoints and makeSpider.
			long providerId = Long.parseLong(mSnippet.trim());
			final TalriliaProvider provider = getProvider(providerId);

			// check if there are multiple at this location
			if (providersAtLocation.size() <= 1 || removed) {

				if (isProviderPremium(providerId)) {
					final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.location_dialog_premium, null);
					TextView panelTitle = (TextView) layout.findViewById(R.id.loc_dialog_title);
					ImageView image = (ImageView) layout.findViewById(R.id.loc_dialog_image);
					TextView add1 = (TextView) layout.findViewById(R.id.loc_dialog_add1);
					TextView add2 = (TextView) layout.findViewById(R.id.loc_dialog_add2);
					TextView erText = (TextView) layout.findViewById(R.id.loc_dialog_er_text);
					TextView tagText = (TextView) layout.findViewById(R.id.loc_dialog_tag_text);

					String street;
					String city;
					String state;
					String zip;
					String imgUrl = getImageUrlForProvider(providerId);
					panelTitle.setText(selectedOverlay.getTitle());
					// A tag is hidden when it is null, blank, or the literal text "null" in any
					// case.
					if ((provider.erTag != null) && !provider.erTag.trim().equalsIgnoreCase("null")
							&& provider.erTag.trim().length() != 0) {
						erText.setText(provider.erTag);
					} else {
						layout.removeView(erText);
					}
					if ((provider.providerTag != null) && !provider.providerTag.trim().equalsIgnoreCase("null")
							&& provider.providerTag.trim().length() != 0) {
						tagText.setText(provider.providerTag);
					} else {
						layout.removeView(tagText);
					}
					street = provider.street;
					city = provider.city;
					state = provider.state;
					zip = provider.zip;
					add1.setText(street);
					add2.setText(city + ", " + state + " " + zip);
					ImageDownloader imgDownloader = new ImageDownloader();
					// The image is fetched on a background task and set later, so the popup
					// appears first without it.
					imgDownloader.downloadImage(imgUrl, image);

					mapView.addView(layout, teeps);
					// Recorded right after addView so that the popup's index is lastView - 1.
					lastView = mapView.getChildCount();
					layout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							showProviderDetailPage(provider);
						}
					});
				} else {
					final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.location_dialog, null);
					TextView panelTitle = (TextView) layout.findViewById(R.id.loc_dialog_title);
					TextView panelAddress = (TextView) layout.findViewById(R.id.loc_dialog_address);
					String popupText = "";

					popupText = provider.street + ", " + provider.city + ", " + provider.state + " " + provider.zip;

					panelTitle.setText(selectedOverlay.getTitle());
					panelAddress.setText(popupText);

					mapView.addView(layout, teeps);
					lastView = mapView.getChildCount();
					layout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							showProviderDetailPage(provider);
						}
					});
				}
			} else {
				// display separate points around this location
				Drawable redMarker = getResources().getDrawable(R.drawable.orange_dot);
				Drawable smallMarker = getResources().getDrawable(R.drawable.red_dot);
				// Tapping a spider item finds the parent marker with the same snippet (provider
				// id) and calls the parent's onTap. That call closes the spider and opens that
				// provider's popup.
				spiderOverlayItems = new CustomItemizedOverlay(MapViewMainAmazon.this, redMarker, mMapView) {
					@Override
					protected boolean onTap(int i) {
						OverlayItem tappedItem = CustomItemizedOverlay.this.spiderOverlayItems.getItem(i);
						for (int ii = 0; ii < CustomItemizedOverlay.this.mOverlays.size(); ii++) {
							OverlayItem sibling = CustomItemizedOverlay.this.mOverlays.get(ii);
							if (tappedItem.getSnippet().equals(sibling.getSnippet())) {
								return CustomItemizedOverlay.this.onTap(ii);
							}
						}
						return true;
					}

					// Any map tap first sets every parent marker, including those hidden below by
					// invisibleMarker, to the small marker, and then runs the normal handling that
					// closes the spider.
					@Override
					public boolean onTap(GeoPoint p, MapView mapView) {
						for (int i = 0; i < CustomItemizedOverlay.this.mOverlays.size(); i++) {
							CustomItemizedOverlay.this.mOverlays.get(i).setMarker(smallMarker);
						}
						CustomItemizedOverlay.this.populate();
						return super.onTap(p, mapView);
					}

					// The shadow flag passed in is replaced by false for the spider overlays.
					@Override
					public void draw(Canvas canvas, MapView mapView, boolean shadow) {
						super.draw(canvas, mapView, false);
					}
				};
				// The lines overlay rejects every tap, so taps fall through to the items drawn
				// above it.
				spiderOverlayLines = new CustomItemizedOverlay(MapViewMainAmazon.this, smallMarker, mMapView) {
					@Override
					protected boolean onTap(int i) {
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
				// Lines are added first so they draw underneath the spider items.
				overlays.add(spiderOverlayLines);
				spiderOverlayLines.makeSpider(selectedOverlay, providersAtLocation, true);
				overlays.add(spiderOverlayItems);
				spiderOverlayItems.makeSpider(selectedOverlay, providersAtLocation, false);
				// An empty ShapeDrawable draws nothing. It hides each parent marker whose id is in
				// the stack while the spider is open.
				ShapeDrawable invisibleMarker = new ShapeDrawable();
				// make selected marker invisible
				for (int i = 0; i < mOverlays.size(); i++) {
					OverlayItem curItem = mOverlays.get(i);
					for (int j = 0; j < providersAtLocation.size(); j++) {
						if (curItem.getSnippet().equals(providersAtLocation.get(j).id + "")) {
							curItem.setMarker(invisibleMarker);
						}
					}
				}

				populate();
			}

		}

		final void showProviderDetailPage(TalriliaProvider provider) {
			Intent resultIntent = new Intent();
			// Passes the id as an int and forwards the position from the launching intent.
			resultIntent.putExtra("PROVIDER_ID", (int) provider.id);
			resultIntent.putExtra("LATITUDE", mLat);
			resultIntent.putExtra("LONGITUDE", mLng);
			// Enum.valueOf throws IllegalArgumentException when providerType is not a constant
			// name. A known type without a case goes to default, which shows a toast and closes
			// the map.
			switch (ProviderManager.ProviderType.valueOf(provider.providerType)) {
			case physicians:
				resultIntent.setClass(mContext, PhysicianDeep.class);
				startActivity(resultIntent);
				break;
			case medical_facilities:
			case home_health_care:
				resultIntent.setClass(mContext, FacilityDeep.class);
				startActivity(resultIntent);
				break;
			default:
				Toast.makeText(mContext, "An error occurred while finding that provider. Please try again.",
						Toast.LENGTH_LONG).show();
				MapViewMainAmazon.this.finish();
				return;
			}
		}

		/**
		 * Returns the first entry with a matching id, or null when none matches.
		 */
		private TalriliaProvider getProvider(long providerId) {
			for (int i = 0; i < locationsList.size(); i++) {
				if (locationsList.get(i).id == providerId) {
					return locationsList.get(i);
				}
			}
			return null;
		}

		private boolean isProviderPremium(long providerId) {
			for (int i = 0; i < locationsList.size(); i++) {
				if (providerId == locationsList.get(i).id && locationsList.get(i).isPremium) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Scans the whole list, so the last entry with the id wins; returns null when none
		 * matches.
		 */
		private String getImageUrlForProvider(long providerId) {
			String imgUrl = null;
			for (int i = 0; i < locationsList.size(); i++) {
				if (providerId == locationsList.get(i).id) {
					imgUrl = locationsList.get(i).imgUrl;
				}
			}
			return imgUrl;
		}
	}

	private class ImageDownloader {

		public void downloadImage(String url, ImageView image) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(image);
			task.execute(url);
		}
	}

	/**
	 * Converts dp to pixels with the display density and truncates the result: 20 dp at density
	 * 1.5 gives 30 px.
	 */
	private int pixFromDp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMapView.getContext().getResources()
				.getDisplayMetrics());
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Held weakly so a slow download does not keep a closed popup's view in memory.
		 * onPostExecute skips the update if the view is gone.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task passes null on, which clears the image instead of showing a late
			// result.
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

}

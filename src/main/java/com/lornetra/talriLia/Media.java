/*
 * Shows a list of either images or videos fetched from a media endpoint, chosen by the Intent's
 * "type" extra. onCreate reads the extras, sets the header and starts one background fetch. Its
 * onPostExecute either toasts and finishes the activity on an error or an empty result, or
 * attaches the matching adapter and a tap handler. The fetched list is held in a field that the
 * task, the adapter and the tap handler all share, so a row position is also an index into that
 * list. Image taps open the image URL in WebViewSimple, while video taps hand the URL to any app
 * that handles ACTION_VIEW.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.VideosImagesUtil;
import com.lornetra.talriLia.healthrecord.healthvault.StringUtil;
import com.lornetra.talriLia.model.Image;
import com.lornetra.talriLia.model.Video;
import com.lornetra.talriLia.ui.common.RemoteImageView;

import java.util.ArrayList;

/**
 * 
 * this class fetches images and video from the backend server and displays it to the users
 * 
 */
public class Media extends TalriliaBaseActivity {
	
	/**
	 * Written by doInBackground on a worker thread and read on the UI thread in onPostExecute and
	 * the tap handler. It stays null until a fetch returns.
	 */
	ArrayList<Image> mAllImages;
	ArrayList<Video> mAllVideos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);

		ListView lv = findViewById(R.id.media_list);
		TextView header = findViewById(R.id.header_text);
		
		VideosImagesUtil vid = new VideosImagesUtil();
		long id = -1;
		// required parameters from Intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getLong("id");
		}
		
		String what = extras.getString("what");
		String type = extras.getString("type");
		
		header.setText(String.format("%s %s", extras.getString("name"), StringUtil.toCamelCase(type)));
		// Only "images" and "videos" start a fetch. Any other type leaves the list empty and the
		// activity open with just the header.
		if(type.equals("images")) {
			// The request URL has the form MEDIA_DATA_URL/images?<what>=<id>; id stays -1 when
			// the Intent carries no extras. It is fetched off the UI thread.
			new AsyncTask<String, Void, Exception>() {
				@Override
				protected Exception doInBackground(String... urls) {
					try {
						mAllImages = vid.getImages(urls[0]);
					} catch (Exception e) {
						return e;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Exception error) {
					if (error != null) {
						Toast.makeText(Media.this, getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// The adapter is built before the emptiness check, but it is attached only
					// when the list has at least one entry. This means getCount never runs on a
					// null list.
					ImagesAdapter adapter = new ImagesAdapter(Media.this, mAllImages);
					if (mAllImages == null || mAllImages.size()<=0) {
						Toast.makeText(Media.this, getString(R.string.no_images_available),
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					lv.setAdapter(adapter);
			
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The position indexes mAllImages directly, because the adapter wraps
							// that same list in the same order.
							Image image = mAllImages.get(position);
							Intent intent = new Intent(parent.getContext(), WebViewSimple.class);
							intent.putExtra("url", image.getImageUrl());
							startActivity(intent);
						}
					});
				}
			}.execute(String.format("%s/%s?%s=%s",NonDbConstants.url.MEDIA_DATA_URL,type,what,id));
		}
		
		if(type.equals("videos")) {
			new AsyncTask<String, Void, Exception>() {
				@Override
				protected Exception doInBackground(String... urls) {
					try {
						mAllVideos = vid.getVideos(urls[0]);
					} catch (Exception e) {
						return e;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Exception error) {
					if (error != null) {
						Toast.makeText(Media.this, getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					VideosAdapter adapter = new VideosAdapter(Media.this, mAllVideos);
					if (mAllVideos == null || mAllVideos.size()<=0) {
						Toast.makeText(Media.this, getString(R.string.no_videos_available),
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Video video = mAllVideos.get(position);
							// Images stay inside the app, but videos are passed as a view Intent
							// so the system picks an app that can open the URL.
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(video.getUrl()));
							startActivity(intent);
					}	
				});
				}
			}.execute(String.format("%s/%s?%s=%s",NonDbConstants.url.MEDIA_DATA_URL,type,what,id));
		}
	}
	
	/*
	 * imageview adapter
	 */
	public class ImagesAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Image> mImages;
		
		/**
		 * The adapter keeps a reference to the caller's list, not a copy, so it reads the same
		 * entries as mAllImages.
		 */
		public ImagesAdapter(Context context, ArrayList<Image> data) {
			mImages = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids follow list order rather than any identity
			// of the image.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated and its child views looked up only the first time. Recycled rows
			// get their holder back from the view's tag, which avoids repeated findViewById calls
			// while scrolling.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.media_row, null);
				holder = new ViewHolder();
				holder.thumbnail =convertView.findViewById(R.id.thumb_image);
				holder.title = convertView.findViewById(R.id.title);
				holder.desc = convertView.findViewById(R.id.desc_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Image dbvo = mImages.get(position);
			// Image rows show only a thumbnail. The title and description are set to empty on
			// every bind, so a recycled row never shows leftover text.
			holder.title.setText("");
			holder.thumbnail.setImageURI(dbvo.getThumbnailUrl());
			holder.desc.setText("");

			return convertView;
		}

		class ViewHolder {
			RemoteImageView thumbnail;
			TextView title;
			TextView desc;
		}
	}
	
	/*
	 * videoview adapter
	 */
	public class VideosAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Video> mVideos;
		
		public VideosAdapter(Context context, ArrayList<Video> data) {
			mVideos = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// This throws if the list is null, which the emptiness check in onPostExecute keeps
			// from happening.
			return mVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.media_row, null);
				holder = new ViewHolder();
				holder.thumbnail =convertView.findViewById(R.id.thumb_image); 
				holder.title = convertView.findViewById(R.id.title);
				holder.desc = convertView.findViewById(R.id.desc_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Video dbvo = mVideos.get(position);
			// Unlike image rows, video rows fill the title, thumbnail and cleaned-up description.
			holder.title.setText(dbvo.getTitle());
			holder.thumbnail.setImageURI(dbvo.getThumbnailUrl());
			// The non-greedy pattern removes each tag on its own, so "<b>Flu</b> &amp; cold"
			// becomes "Flu &amp; cold", and Html.fromHtml then only decodes entities, giving "Flu
			// & cold". getDescription() must not be null here.
			String desc = dbvo.getDescription().replaceAll("\\<.*?\\>", "");
			holder.desc.setText(Html.fromHtml(desc));

			return convertView;
		}

		class ViewHolder {
			RemoteImageView thumbnail;
			TextView title;
			TextView desc;
		}
	}


}

/*
 * Runs HTTP GET, POST, PUT and DELETE requests through Apache HttpClient and reports each result
 * to a listener. Some methods run synchronously on the calling thread; the others use AsyncTask
 * subclasses, where doInBackground does the network work and onPostExecute delivers the result.
 * Each asynchronous method wraps its private task in an adapter listener that turns the response
 * body into a JSONObject and then calls JsonListener.onDecodeJson. Every GET ends in the
 * five-argument readUrl, which first checks an optional CacheManager and then maps response
 * statuses to exceptions. POST and PUT calls share cookie state through the HttpContext's cookie
 * store, which is reduced to one cookie per name before each request.
 */
package com.lornetra.talriLia.common.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.appointment.exception.NotFinishedException;
import com.lornetra.talriLia.appointment.exception.UnAuthorizedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUtil {

	private static final String TAG = RemoteUtil.class.getSimpleName();


	/**
	 * Size in bytes of each read buffer and the starting capacity of the ByteArrayBuffer; the
	 * overloads that take no size use it as the default.
	 */
	private static final int BUFSIZE = 16384;

	/**
	 * Final callback of every public request method. The json argument is null when the body is
	 * empty or cannot be parsed; body is always the raw response text.
	 */
	public interface JsonListener {
		void onDecodeJson(String url, JSONObject json, int status, String body);

		void onRemoteException(Exception e);
	}

	/**
	 * Task behind getJsonFromUrl. doInBackground returns 0 on success and -1 on failure, and on -1
	 * it stores the cause in mException for onPostExecute to pass on.
	 */
	private static class RemoteLoader extends AsyncTask<Uri, Integer, Integer> {

		private String mData;
		/**
		 * Starts at 200 and changes only to 412 when readUrl throws NotFinishedException. A 202
		 * answer therefore reaches the listener as 200.
		 */
		private int mStatus = 200;
		private Exception mException;
		/**
		 * Set by setCacheManager before execute; null means the cache is skipped and the network
		 * is always used.
		 */
		private CacheManager mCacheManager = null;
		private HttpClient mClient = null;
		private HttpContext mContext = null;

		private RemoteLoaderListener mListener;

		public RemoteLoader(HttpClient client, HttpContext context,
				RemoteLoaderListener listener) {
			mClient = client;
			mContext = context;
			mListener = listener;
		}

		protected Integer doInBackground(Uri... uris) {
			try {
				// Without an HttpContext, the three-argument readUrl creates its own
				// DefaultHttpClient and BasicHttpContext, so any client passed in is ignored on
				// this branch.
				if (mContext == null) {
					mData = readUrl(uris[0].toString(), mCacheManager);
				} else {
					// A null client with a non-null context gets a fresh DefaultHttpClient, but
					// the request still uses the caller's context and its cookies.
					if (mClient != null)
						mData = readUrl(uris[0].toString(), BUFSIZE,
								mCacheManager, mClient, mContext);
					else
						mData = readUrl(uris[0].toString(), BUFSIZE,
								mCacheManager, new DefaultHttpClient(),
								mContext);
				}
			} catch (HttpException e) {
				mException = e;
				return -1;
			} catch (NotFinishedException e) {
				// A 412 counts as a delivered result. The exception message (the response body, as
				// readUrl builds it) becomes the data, and the method falls through to return 0,
				// so onRemoteLoadComplete runs with status 412.
				mData = e.getMessage();
				mStatus = HttpStatus.SC_PRECONDITION_FAILED;
			} catch (Exception e) {
				// Every other failure goes to onRemoteException, including the
				// UnAuthorizedException that readUrl throws for unexpected statuses.
				mException = e;
				return -1;
			}
			return 0;
		}

		/**
		 * A code of -1 always comes with a stored exception. Any other result is reported as
		 * status 200, except a 412, which is reported as 412.
		 */
		protected void onPostExecute(Integer code) {
			if (code == -1 && mException != null) {
				mListener.onRemoteException(mException);
			} else {
				mListener.onRemoteLoadComplete(mData, mStatus);
			}
		}

		/**
		 * @param cacheManager
		 *            the mCacheManager to set
		 */
		public void setCacheManager(CacheManager cacheManager) {
			mCacheManager = cacheManager;
		}
	}

	public interface RemoteLoaderListener {
		void onRemoteLoadComplete(String data, int status);

		void onRemoteException(Exception e);
	}

	/**
	 * Task behind post. It sends mData as a form-encoded POST and accepts only 200 and 201 as
	 * completion.
	 */
	private static class RemotePoster extends
			AsyncTask<Uri, Integer, Integer> {

		private Map<String, String> mData;
		private Exception mException;
		private HttpResponse mResponse;
		private HttpClient mClient;
		private HttpContext mHttpContext;
		private String mBody;

		private RemotePosterListener mListener;

		public RemotePoster(HttpClient client, HttpContext context,
				RemotePosterListener listener) {
			mClient = client;
			mHttpContext = context;
			mListener = listener;
		}

		protected Integer doInBackground(Uri... uris) {

			String url = uris[0].toString();

			// setDataMap is optional; without it an empty form is posted.
			if (mData == null) {
				mData = new HashMap<String, String>();
			}

			// Lowers the priority of the background worker thread so the request competes less
			// with other threads.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				HttpPost post = new HttpPost(url);
				post.addHeader("Accept", "application/json");

				List<BasicNameValuePair> nameValueVector = new ArrayList<BasicNameValuePair>();
				for (String key : mData.keySet()) {
					nameValueVector.add(new BasicNameValuePair(key, mData
							.get(key)));
				}
				// The entity is built without a charset, so it uses the library default.
				// RemotePutter asks for UTF-8 instead.
				post.setEntity(new UrlEncodedFormEntity(nameValueVector));
				mResponse = mClient.execute(post, mHttpContext);
				// The body is read before the status is checked, so an error response's text can
				// become the message of the HttpException.
				mBody = FileUtil.readEntireFile(mResponse
						.getEntity().getContent(), BUFSIZE);
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				return -1;
			} catch (IllegalStateException e) {
				mException = e;
				return -1;
			}
			return 0;
		}

		protected void onPostExecute(Integer code) {
			if (code == -1 && mException != null) {
				mListener.onRemoteException(mException);
			} else {
				try {
					String data = mBody;

					int statusCode = mResponse.getStatusLine()
							.getStatusCode();
					// Any status other than 200 or 201 (a 400, for example) is thrown as an
					// HttpException holding the body and reported through onRemoteException.
					switch (statusCode) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
						break;
					default:
						throw new HttpException(data);
					}

					mListener.onRemotePostComplete(data, statusCode);
				} catch (IllegalStateException e) {
					mListener.onRemoteException(e);
				} catch (HttpException e) {
					mListener.onRemoteException(e);
				}
			}
		}

		public void setDataMap(Map<String, String> map) {
			mData = map;
		}
	}

	public interface RemotePosterListener {
		public void onRemotePostComplete(String data, int status);

		public void onRemoteException(Exception e);
	}
	
	/**
	 * PUT counterpart of RemotePoster. It encodes the form as UTF-8, accepts more statuses, and
	 * hands the whole HttpResponse to its listener.
	 */
	private static class RemotePutter extends AsyncTask<Uri, Integer, Integer> {

		private Map<String, String> mData;
		private Exception mException;
		private HttpResponse mResponse;
		private HttpClient mClient;
		private HttpContext mHttpContext;
		private String mBody;

		private RemotePutterListener mListener;

		public RemotePutter(HttpClient client, HttpContext context,
				RemotePutterListener listener) {
			mClient = client;
			mHttpContext = context;
			mListener = listener;
		}

		protected Integer doInBackground(Uri... uris) {

			String url = uris[0].toString();

			if (mData == null) {
				mData = new HashMap<String, String>();
			}

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				HttpPut post = new HttpPut(url);
				post.addHeader("Accept", "application/json");

				List<BasicNameValuePair> nameValueVector = new ArrayList<BasicNameValuePair>();
				for (String key : mData.keySet()) {
					nameValueVector.add(new BasicNameValuePair(key, mData
							.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValueVector,"UTF-8"));
				mResponse = mClient.execute(post, mHttpContext);
				mBody = FileUtil.readEntireFile(mResponse
						.getEntity().getContent(), BUFSIZE);
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				return -1;
			} catch (IllegalStateException e) {
				mException = e;
				return -1;
			}
			return 0;
		}

		protected void onPostExecute(Integer code) {
			if (code == -1 && mException != null) {
				mListener.onRemoteException(mException);
			} else {
				try {
					String data = mBody;

					int statusCode = mResponse.getStatusLine()
							.getStatusCode();
					// 200, 201, 202, 300 and 422 all count as completion. A 422 body therefore
					// reaches onRemotePutComplete, and the JsonListener in put sees status 422.
					switch (statusCode) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
					case HttpStatus.SC_ACCEPTED:
					case HttpStatus.SC_MULTIPLE_CHOICES:
					case HttpStatus.SC_UNPROCESSABLE_ENTITY:
						break;
					default:
						throw new HttpException(data);
					}

					mListener.onRemotePutComplete(data, mResponse);
				} catch (IllegalStateException e) {
					mListener.onRemoteException(e);
				} catch (HttpException e) {
					mListener.onRemoteException(e);
				}
			}
		}

		public void setDataMap(Map<String, String> map) {
			mData = map;
		}
	}

	public interface RemotePutterListener {
		public void onRemotePutComplete(String data, HttpResponse response);

		public void onRemoteException(Exception e);
	}

	/**
	 * Task behind delete. It sends a DELETE with no body and accepts only 200 and 201.
	 */
	private static class RemoteDeleter extends
			AsyncTask<Uri, Integer, Integer> {

		private Exception mException;
		private HttpResponse mResponse;
		private HttpClient mClient;
		private HttpContext mHttpContext;
		private String mBody;

		private RemoteDeleterListener mListener;

		public RemoteDeleter(HttpClient client, HttpContext context,
				RemoteDeleterListener listener) {
			mClient = client;
			mHttpContext = context;
			mListener = listener;
		}

		protected Integer doInBackground(Uri... uris) {

			String url = uris[0].toString();

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				HttpDelete delete = new HttpDelete(url);
				delete.addHeader("Accept", "application/json");

				List<BasicNameValuePair> nameValueVector = new ArrayList<BasicNameValuePair>();

				mResponse = mClient.execute(delete, mHttpContext);
				mBody = FileUtil.readEntireFile(mResponse
						.getEntity().getContent(), BUFSIZE);
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				return -1;
			} catch (IllegalStateException e) {
				mException = e;
				return -1;
			}
			return 0;
		}

		protected void onPostExecute(Integer code) {
			if (code == -1 && mException != null) {
				mListener.onRemoteException(mException);
			} else {
				try {
					String data = mBody;

					int statusCode = mResponse.getStatusLine()
							.getStatusCode();
					switch (statusCode) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
						break;
					default:
						throw new HttpException(data);
					}

					mListener.onRemoteDeleteComplete(data, statusCode);
				} catch (IllegalStateException e) {
					mListener.onRemoteException(e);
				} catch (HttpException e) {
					mListener.onRemoteException(e);
				}
			}
		}
	}

	public interface RemoteDeleterListener {
		public void onRemoteDeleteComplete(String data, int status);

		public void onRemoteException(Exception e);
	}

	/**
	 * Opens the URL directly with URL.openStream rather than HttpClient, so no cookies or context
	 * are sent. The stream is gunzipped into the file, and FileOutputStream replaces any existing
	 * file content.
	 */
	public static void decompressUriToFile(String url, File file)
			throws IOException {
		Log.d(TAG, String.format("Decompressing %s to %s", url, file));
		InputStream in = new URL(url).openStream();
		GZIPInputStream gis = new GZIPInputStream(in);
		OutputStream out = new FileOutputStream(file);

		FileUtil.copyInToOut(gis, out);

		out.close();
		gis.close();
	}

	/**
	 * Debug helper that logs how many cookies the context's store holds and their names. Cookie
	 * values are never logged.
	 */
	private static void dumpContext(String base, String title, HttpContext c) {
		if (c == null) {
			Log.d(TAG, String.format("%s (%s): No cookies, because no context.",
					title, base));
			return;
		}
		CookieStore s = ((CookieStore) c.getAttribute(ClientContext.COOKIE_STORE));

		if (s != null) {
			List<Cookie> jar = s.getCookies();
			Log.d(TAG, String.format("%s (%s): %s %s in the jar-o.", title,
					base, jar.size(), jar.size() == 1 ? "cookie" : "cookies"));

			for (int t = 0; t < jar.size(); t++) {
				Log.d(TAG, String.format("%s (%s): Cookie %s: %s", title, base,
						t + 1, jar.get(t).getName()));
			}
		} else {
			Log.d(TAG, String.format("No cookies; store is null."));

		}

	}

	public static void getJsonFromUrl(String url, JsonListener listener) {
		// Uses a fresh client, no cache and a null context, so RemoteLoader takes its no-context
		// branch.
		getJsonFromUrl(url, null, new DefaultHttpClient(), null, listener);
	}

	/**
	 * The same request for a callback: the decoded object, or the failure (a refusal carries the
	 * server's body as its message).
	 */
	public static void getJsonFromUrl(String url, final IHttpCallback<JSONObject> callback) {
		// Both outcomes go to the callback. The status and raw body are dropped, so a 412 body
		// arrives as a decoded JSON object or as null.
		getJsonFromUrl(url, new JsonListener() {
			public void onDecodeJson(String url, JSONObject json, int status, String body) {
				callback.onRequestCompleted(json);
			}

			public void onRemoteException(Exception e) {
				callback.onRequestFailed(e);
			}
		});
	}

	public static void getJsonFromUrl(final String url,
			CacheManager cacheManager, HttpClient client,
			HttpContext context, final JsonListener listener) {
		RemoteLoader loader = new RemoteLoader(client, context,
				new RemoteLoaderListener() {

					public void onRemoteLoadComplete(String data, int status) {
						JSONObject json = null;
						// An empty or null body skips parsing; onDecodeJson is still called, with
						// json null and the status.
						if (!TextUtils.isEmpty(data)) {
							try {
								json = new JSONObject(data);
							} catch (JSONException e) {
								// Wrap a top-level array under "_data".
								try {
									// For example, the body [1,2] becomes {"_data":[1,2]}.
									JSONArray array = new JSONArray(data);
									json = new JSONObject();
									json.put("_data", array);
								} catch (JSONException e1) {
									e1.printStackTrace();
									// A body that is neither an object nor an array yields json
									// null. The raw body and status are still delivered, not
									// treated as an error.
									json = null;
								}
							}
						}
						listener.onDecodeJson(url, json, status, data);
					}

					public void onRemoteException(Exception e) {
						listener.onRemoteException(e);
					}
				});
		// Must be set before execute, because doInBackground reads the cache manager on the worker
		// thread.
		loader.setCacheManager(cacheManager);
		loader.execute(Uri.parse(url));
	}

	/**
	 * Blocks the calling thread. Unlike the asynchronous version, a body that is not JSON, and a
	 * 412 (NotFinishedException, caught by the last clause), both go to onRemoteException. The
	 * status reported is always 200, even for a 202 answer or a cache hit.
	 */
	public static void getJsonFromUrlSync(String url,
			CacheManager cacheManager, HttpClient client,
			HttpContext context, JsonListener listener) {
		try {
			String content = readUrl(url, BUFSIZE, cacheManager, client,
					context);
			JSONObject json;
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				// If the content is not an array either, this JSONException escapes the inner
				// catch and reaches the outer JSONException handler.
				JSONArray array = new JSONArray(content);
				json = new JSONObject();
				json.put("_data", array);
			}
			listener.onDecodeJson(url, json, HttpStatus.SC_OK, content);
		} catch (JSONException e) {
			listener.onRemoteException(e);
		} catch (HttpException e) {
			listener.onRemoteException(e);
		} catch (Exception e) {
			listener.onRemoteException(e);
		}
	}

	/**
	 * Keeps the first cookie of each name in getCookies order, ignoring domain and path. For
	 * example, two cookies named session for different hosts collapse into the first one. The
	 * original store is emptied, so the caller must install the returned store, as post, postSync,
	 * put and putSync do.
	 */
	public static CookieStore deDuplicateCookieStore(CookieStore cookieStore) {
		CookieStore newCookieStore = new BasicCookieStore();
		List<String> mHostList = new ArrayList<String>();
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			Log.d("MARK", "dedup check: " + cookie.getName());
			if (mHostList.contains(cookie.getName())) {
				Log.d("MARK", "dedup skip: " + cookie.getName());
				continue;
			}
			Log.d("MARK", "dedup add: " + cookie.getName());
			mHostList.add(cookie.getName());
			newCookieStore.addCookie(cookie);
		}
		// This second loop only logs the names that survived.
		cookieList = newCookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			Log.d("MARK", "DEDUP: " + cookie.getName());

		}
		// Runs after copying, because the loop above reads its cookies from this same store.
		cookieStore.clear();
		return newCookieStore;
	}
	
	/**
	 * The context must be non-null and hold a CookieStore under COOKIE_STORE, because both are
	 * dereferenced before the task starts. The deduplicated store is installed on the shared
	 * context, so later requests with this context see it too.
	 */
	public static void post(String url, PostMappable p,
			HttpClient client, HttpContext context,
			final JsonListener listener) {

		final String clientUrl = url;
		
		// Keep only the first cookie of each name before posting.
		context.setAttribute(
				ClientContext.COOKIE_STORE,
				deDuplicateCookieStore((CookieStore) context
						.getAttribute(ClientContext.COOKIE_STORE)));
		RemotePoster poster = new RemotePoster(
				client, context, new RemotePosterListener() {

					public void onRemotePostComplete(String data, int status) {
						JSONObject json = null;
						// Unlike the GET path, a top-level array is not wrapped here; a body that
						// is not an object yields json null along with the raw data.
						if (!TextUtils.isEmpty(data)) {
							try {
								json = new JSONObject(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						listener.onDecodeJson(clientUrl, json, status, data);
					}

					public void onRemoteException(Exception e) {
						listener.onRemoteException(e);
					}
				});
		// A null PostMappable leaves mData unset, and RemotePoster then posts an empty form.
		if (p != null)
			poster.setDataMap(p.toPostMap());
		poster.execute(Uri.parse(clientUrl));

	}

	/**
	 * Blocks the calling thread. p must be non-null because toPostMap is called directly, and the
	 * context must hold a cookie store as in post.
	 */
	public static void postSync(String url, PostMappable p,
			HttpClient client, HttpContext context,
			final JsonListener listener)
	{

		context.setAttribute(
				ClientContext.COOKIE_STORE,
				deDuplicateCookieStore((CookieStore) context
						.getAttribute(ClientContext.COOKIE_STORE)));
		Map<String, String> postData = p.toPostMap();
		try {
			HttpPost post = new HttpPost(url);
			post.addHeader("Accept", "application/json");

			List<BasicNameValuePair> nameValueVector = new ArrayList<BasicNameValuePair>();
			for (String key : postData.keySet()) {
				nameValueVector.add(new BasicNameValuePair(key, postData
						.get(key)));
			}
			post.setEntity(new UrlEncodedFormEntity(nameValueVector));
			HttpResponse response = client.execute(post, context);
			String content = FileUtil.readEntireFile(response.getEntity()
					.getContent(), BUFSIZE);

			int statusCode = response.getStatusLine().getStatusCode();
			// 200 and 201 pass; 401 becomes an UnAuthorizedException and any other status an
			// HttpException, both holding the body.
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				throw new UnAuthorizedException(content);
			default:
				throw new HttpException(content);
			}
			// A successful empty body is reported with json null. A non-empty body must be a JSON
			// object, otherwise the JSONException goes to onRemoteException even though the
			// request succeeded.
			if (TextUtils.isEmpty(content)) {
				listener.onDecodeJson(url, null,
						response.getStatusLine().getStatusCode(), content);
			} else
				listener.onDecodeJson(url, new JSONObject(content), response
						.getStatusLine().getStatusCode(), content);

		} catch (IOException e) {
			listener.onRemoteException(e);
		} catch (JSONException e) {
			listener.onRemoteException(e);
		} catch (HttpException e) {
			listener.onRemoteException(e);
		} catch (UnAuthorizedException e) {
			listener.onRemoteException(e);
		}
	}

	/**
	 * p must be non-null, since toPostMap is called without a check. The status passed on comes
	 * from the response itself, so it can be 201, 202, 300 or 422.
	 */
	public static void put(String url, PostMappable p,
			HttpClient client, HttpContext context,
			final JsonListener listener) {

		final String clientUrl = url;
		
		context.setAttribute(
				ClientContext.COOKIE_STORE,
				deDuplicateCookieStore((CookieStore) context
						.getAttribute(ClientContext.COOKIE_STORE)));

		RemotePutter poster = new RemotePutter(
				client, context, new RemotePutterListener() {

					public void onRemotePutComplete(String data, HttpResponse response) {
						JSONObject json = null;
						if (!TextUtils.isEmpty(data)) {
							try {
								json = new JSONObject(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						listener.onDecodeJson(clientUrl, json, response
								.getStatusLine().getStatusCode(), data);
					}

					public void onRemoteException(Exception e) {
						listener.onRemoteException(e);
					}
				});
		poster.setDataMap(p.toPostMap());
		poster.execute(Uri.parse(clientUrl));
	}

	/**
	 * Blocking PUT. It accepts only 200, unlike the asynchronous put, which also takes 201, 202,
	 * 300 and 422. Its form uses the library default charset, not the UTF-8 used by RemotePutter.
	 */
	public static void putSync(String url, PostMappable p,
			HttpClient client, HttpContext context,
			JsonListener listener) {
		context.setAttribute(
				ClientContext.COOKIE_STORE,
				deDuplicateCookieStore((CookieStore) context
						.getAttribute(ClientContext.COOKIE_STORE)));
		Map<String, String> postData = p.toPostMap();
		try {
			HttpPut put = new HttpPut(url);
			put.addHeader("Accept", "application/json");

			List<BasicNameValuePair> nameValueVector = new ArrayList<BasicNameValuePair>();
			for (String key : postData.keySet()) {
				nameValueVector.add(new BasicNameValuePair(key, postData
						.get(key)));
			}
			put.setEntity(new UrlEncodedFormEntity(nameValueVector));
			HttpResponse response = client.execute(put, context);
			String content = FileUtil.readEntireFile(response.getEntity()
					.getContent(), BUFSIZE);

			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				throw new UnAuthorizedException(content);
			default:
				throw new HttpException(content);
			}
			if (TextUtils.isEmpty(content)) {
				listener.onDecodeJson(url, null,
						response.getStatusLine().getStatusCode(), content);
			} else
				listener.onDecodeJson(url, new JSONObject(content), response
						.getStatusLine().getStatusCode(), content);

		} catch (IOException e) {
			listener.onRemoteException(e);
		} catch (JSONException e) {
			listener.onRemoteException(e);
		} catch (HttpException e) {
			listener.onRemoteException(e);
		} catch (UnAuthorizedException e) {
			listener.onRemoteException(e);
		}
	}

	/**
	 * Asynchronous DELETE. Unlike post and put, it leaves the context's cookie store untouched.
	 */
	public static void delete(final String url, HttpClient client,
			HttpContext context, final JsonListener listener) {
		RemoteDeleter deleter = new RemoteDeleter(
				client, context, new RemoteDeleterListener() {

					public void onRemoteDeleteComplete(String data, int status) {
						JSONObject json = null;
						if (!TextUtils.isEmpty(data)) {
							try {
								json = new JSONObject(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						listener.onDecodeJson(url, json, status, data);
					}

					public void onRemoteException(Exception e) {
						listener.onRemoteException(e);
					}
				});
		deleter.execute(Uri.parse(url));
	}

	/**
	 * Blocking DELETE. Only 200 passes, so a 201 that delete would accept arrives here as an
	 * HttpException.
	 */
	public static void deleteSync(String url, HttpClient client,
			HttpContext context, JsonListener listener) {
		try {
			HttpDelete delete = new HttpDelete(url);
			delete.addHeader("Accept", "application/json");

			HttpResponse response = client.execute(delete, context);
			String content = FileUtil.readEntireFile(response.getEntity()
					.getContent(), BUFSIZE);

			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				throw new UnAuthorizedException(content);
			default:
				throw new HttpException(content);
			}
			if (TextUtils.isEmpty(content)) {
				listener.onDecodeJson(url, null,
						response.getStatusLine().getStatusCode(), content);
			} else
				listener.onDecodeJson(url, new JSONObject(content), response
						.getStatusLine().getStatusCode(), content);

		} catch (IOException e) {
			listener.onRemoteException(e);
		} catch (JSONException e) {
			listener.onRemoteException(e);
		} catch (HttpException e) {
			listener.onRemoteException(e);
		} catch (UnAuthorizedException e) {
			listener.onRemoteException(e);
		}
	}

	public static String readUrl(String url, int bufSize) throws Exception {
		return readUrl(url, bufSize, null);
	}
	
	public static String readUrl(String url, CacheManager cacheManager)
			throws Exception {
		return readUrl(url, BUFSIZE, cacheManager);
	}

	/**
	 * Each call gets a fresh client and context, so cookies do not carry over between calls made
	 * through these overloads.
	 */
	public static String readUrl(String url, int bufSize,
			CacheManager cacheManager) throws Exception {
		return readUrl(url, bufSize, cacheManager, new DefaultHttpClient(),
				new BasicHttpContext());
	}
	/**
	 * Builds a one-off client with CustomSSLSocketFactory for https and seeds its cookie store
	 * from a header-style cookie string bound to host. The cache is bypassed.
	 */
	public static String readUrl(String url, String cookie, String host) throws Exception {

		// Empty key store of the default type for the SSL socket factory.
		KeyStore trustReposirtory = KeyStore.getInstance(KeyStore
				.getDefaultType());
        
		// Loading with null stream and password initialises an empty store, which the factory
		// requires before use.
		trustReposirtory.load(null,
				null);
		
		HttpParams params = new BasicHttpParams();

		// Plain HTTP on port 80, HTTPS on port 443.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		SSLSocketFactory sf = new CustomSSLSocketFactory(trustReposirtory);
		registry.register(new Scheme("https", sf, 443));
		
		// Manages a single connection; not thread-safe.
		ClientConnectionManager ccm = new SingleClientConnManager(params, registry);

		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

        

		HttpContext http_context = new BasicHttpContext();

		BasicCookieStore mCookieStore = new BasicCookieStore();
        http_context.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        
        Log.d(TAG, "Url : " + url);
        Log.d(TAG, "Cookies : " + (TextUtils.isEmpty(cookie) ? "none" : "present"));
        
        if (!TextUtils.isEmpty(cookie)) {

            // Parse "name=value;name=value" into cookies for the given host.
            String cookieString = cookie;
            // For example, "a=1; b=x=y" splits into "a=1" and " b=x=y". Names are trimmed to a and
            // b, and values are split at the first '=', giving 1 and x=y. Values are not trimmed.
            String[] parts = cookieString.split(";");
            BasicClientCookie[] apiCookies = new BasicClientCookie[parts.length];
            for (int i = 0; i < parts.length; i++) {
                int indexOfEqual = parts[i].indexOf("=");
                apiCookies[i] = new BasicClientCookie(parts[i].substring(0, indexOfEqual).trim(), parts[i].substring(indexOfEqual + 1, parts[i].length()));
                // The domain is set to host and the path to /, so the store matches these cookies
                // for every path on that host.
                apiCookies[i].setDomain(host);
                apiCookies[i].setPath("/");
            }
            for (int j = 0; j < apiCookies.length; j++) {
                mCookieStore.addCookie(apiCookies[j]);
            }
        }
		
		// The cache manager is null here, so this path always goes to the network.
		return readUrl(url, BUFSIZE, null, httpClient, http_context);
	}

	/**
	 * A cache hit returns at once, with no request and no status check. This method only reads the
	 * cache and never writes to it.
	 */
	public static String readUrl(String url, int bufSize,
			CacheManager cacheManager, HttpClient client,
			HttpContext context) throws Exception {

		if (cacheManager != null) {
			String cached = cacheManager.get(url);
			if (cached != null) {
				return cached;
			}
		}

		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get, context);

		// The whole body is read before the status is checked, so error bodies become the messages
		// of the exceptions thrown below.
		byte[] buffer = new byte[bufSize];
		InputStream in = response.getEntity().getContent();

		ByteArrayBuffer chunks = new ByteArrayBuffer(bufSize);
		// Reads up to bufSize bytes at a time until the stream reports -1. The collected bytes are
		// decoded once at the end with the platform default charset.
		int read = in.read(buffer, 0, bufSize);

		while (read >= 0) {
			chunks.append(buffer, 0, read);
			read = in.read(buffer, 0, bufSize);
		}

		in.close();
		String value = new String(chunks.toByteArray());

		int statusCode = response.getStatusLine().getStatusCode();

		Log.v(TAG, String.format("%s -> %s", url, response.getStatusLine()));

		// 200 and 202 return the body. 412 throws NotFinishedException. Every other status,
		// including 404 or 500, throws UnAuthorizedException; each exception carries the body.
		switch (statusCode) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_ACCEPTED:
			break;
		case HttpStatus.SC_PRECONDITION_FAILED:
			throw new NotFinishedException(value);
		default:
			throw new UnAuthorizedException(value);
		}
		return value;
	}

	/**
	 * Returns the raw bytes from URL.openStream, with no status handling, cookies or cache.
	 */
	public static byte[] readUrlToByteBuffer(String url, int bufSize)
			throws IOException {

		URL myUrl = new URL(url);
		byte[] buffer = new byte[bufSize];
		ByteArrayBuffer baf = new ByteArrayBuffer(bufSize);

		InputStream in = myUrl.openStream();

		int read = in.read(buffer, 0, bufSize);
		while (read >= 0) {
			baf.append(buffer, 0, read);
			read = in.read(buffer, 0, bufSize);
		}

		in.close();
		return baf.toByteArray();
	}

	public static String readUrl(String url) throws Exception {
		return readUrl(url, BUFSIZE);
	}

	public static byte[] readUrlToByteBuffer(String url) throws IOException {
		return readUrlToByteBuffer(url, BUFSIZE);
	}

	/**
	 * Creates TLS sockets from its own SSLContext and then checks the hostname with the factory's
	 * verifier before returning the socket.
	 */
	static class CustomSSLSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised before the constructor body runs; getInstance can throw
		 * NoSuchAlgorithmException, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public CustomSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Use the platform's default trust managers.
			sslContext.init(null, null, null);
		}

		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {

			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			// verify throws an IOException when the certificate does not match host, so the socket
			// is never returned in that case.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		public Socket createSocket() throws IOException {

			// Returns an unconnected socket from the same TLS context; no host is known yet, so
			// there is nothing to verify here.
			return sslContext.getSocketFactory().createSocket();
		}
	}

}

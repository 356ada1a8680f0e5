/*
 * Parameters, headers and an optional JSON body are collected into fields. execute then builds one
 * request from them, sends it with a fresh DefaultHttpClient, and stores the status code, reason
 * phrase and body for the getters. Each execute overwrites the stored answer, while parameters and
 * headers keep accumulating across calls.
 */
package com.lornetra.talriLia.newsAlerts.util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A blocking call to a web service: parameters (in the query for GET and DELETE, as a form for
 * POST), headers or a JSON body, then the status code and body of the answer. It runs on the
 * calling thread.
 */
public class WebServiceClient {

	/**
	 * GET and DELETE put the parameters in the query, and POST sends them as a form. JSONPOST and
	 * JSONPUT ignore the parameters and send mJsonRequestData, which plain POST ignores.
	 */
	public enum RequestMethod {
		GET, POST, DELETE, JSONPOST, JSONPUT
	}

	private final String mUrl;
	/**
	 * Kept in insertion order; a name added twice is sent twice.
	 */
	private final ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
	private String mJsonRequestData;

	/**
	 * These stay at 0 and null until an execute gets an answer.
	 */
	private int mResponseCode;
	private String mMessage;
	private String mResponse;

	public WebServiceClient(String url) {
		mUrl = url;
	}

	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new BasicNameValuePair(name, value));
	}

	public void setJsonRequestData(String jsonRequestData) {
		mJsonRequestData = jsonRequestData;
	}

	public String getResponse() {
		return mResponse;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getErrorMessage() {
		return mMessage;
	}

	/**
	 * Sends the request and keeps the answer's status and body, whatever the status is; a failed
	 * connection throws.
	 */
	public void execute(RequestMethod method) throws HttpException, IOException {
		HttpUriRequest request;
		switch (method) {
		case GET:
			request = new HttpGet(withQuery(mUrl));
			break;
		case DELETE:
			request = new HttpDelete(withQuery(mUrl));
			break;
		case POST: {
			HttpPost post = new HttpPost(mUrl);
			// With no parameters the POST goes out with no body at all.
			if (!mParams.isEmpty()) {
				post.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			}
			request = post;
			break;
		}
		case JSONPOST:
			request = withJsonBody(new HttpPost(mUrl));
			break;
		case JSONPUT:
			request = withJsonBody(new HttpPut(mUrl));
			break;
		default:
			// Reached only if a constant is added to RequestMethod without a matching case here.
			throw new HttpException("Unknown request method " + method);
		}
		// Headers are added rather than set, so a repeated name is sent repeatedly, and they apply
		// to every method.
		for (NameValuePair header : mHeaders) {
			request.addHeader(header.getName(), header.getValue());
		}

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			mResponseCode = httpResponse.getStatusLine().getStatusCode();
			mMessage = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();
			// UTF-8 is used only when the response declares no charset. A response without an
			// entity leaves mResponse null.
			mResponse = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
		} finally {
			// Runs in finally, so connections close even when sending or reading the body throws.
			// Each call has its own client, so nothing is pooled across calls.
			client.getConnectionManager().shutdown();
		}
	}

	private String withQuery(String url) {
		if (mParams.isEmpty()) {
			return url;
		}
		// Joins with & when the URL already has a query, e.g. "a?x=1" with b=2 gives "a?x=1&b=2".
		// Values are URL-encoded as UTF-8.
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(mParams, "UTF-8");
	}

	private HttpUriRequest withJsonBody(HttpEntityEnclosingRequestBase request) throws IOException {
		// Without JSON data the request is sent with an empty body.
		if (mJsonRequestData != null) {
			StringEntity entity = new StringEntity(mJsonRequestData, "UTF-8");
			entity.setContentType("application/json");
			request.setEntity(entity);
		}
		return request;
	}
}

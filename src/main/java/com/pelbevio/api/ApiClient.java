package com.pelbevio.api;

import android.content.Context;
import android.util.Log;

import com.pelbevio.config.ApiConfig;
import com.dalretec.msso.MobileSso;
import com.dalretec.msso.MobileSsoFactory;
import com.dalretec.msso.gui.HttpResponseFragment;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Main API interface to backend services via MAG.
 */
public class ApiClient {
	
	/**
	 * The fully qualified class name, shared as the log tag by the response fragments in this
	 * package.
	 */
	static final String TAG = ApiClient.class.getName();
	private static Context context;
	/**
	 * Starts empty and is not read or written anywhere in this class.
	 */
	public static String authToken = "";
	
	/**
	 * Set the application context.  Must be called prior to any other ApiClient method calls!
	 * @param context The application context
	 * 
	 */
	public static void setContext(Context context) {
		ApiClient.context = context;
	}
	
	/**
	 * Perform a simple HTTP GET, pass parsed JSON data to the callback.
	 * 
	 * @param url The target endpoint address.
	 * @param callback The ApiCallback to send the response to.
	 */
	public static void getJson(String url, ApiCallback callback) {
        // Uses the context stored by setContext, so that must have run first.
        MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
        HttpResponseFragment resultListener = new  JsonResponseFragment(callback);
        HttpGet get = new HttpGet(url);
        // Must be set before processRequest, since the request is handed over as it stands.
        setJsonHeaders(get);

        Log.d(TAG, "Request URL: " + url);
        // The call returns without waiting; the outcome reaches the callback through the
        // fragment's result receiver.
        sso.processRequest(get, resultListener.getResultReceiver());
	}

	// Processes requests queued by the SSO layer; the callback is not used.
	public static void retryPending(ApiCallback callback) {
		MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
		sso.processPendingRequests();
	}
	
	/**
	 * Same as getJson, but a non-200 response has its body logged and reaches onSuccess as null
	 * data.
	 */
	public static void getJsonLogged(String url, ApiCallback callback) {
        MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
        HttpResponseFragment resultListener = new  LoggingJsonFragment(callback);
        HttpGet get = new HttpGet(url);
        setJsonHeaders(get);
        sso.processRequest(get, resultListener.getResultReceiver());
	}
	
	/**
	 * Only status 200 counts as success; any other 2xx code, such as 201 or 204, returns false.
	 */
	static boolean isSuccessful(HttpResponse response) {
		int code = response.getStatusLine().getStatusCode();
		Log.i("mVeceDebug", "We got a response. code: " + code);
		if (code == 200)
			return true;
		else
			return false;
	}
	
	public static void getCategories(String url, ApiCallback callback) {
		MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
        HttpResponseFragment resultListener = new  CategoryResponseFragment(callback);
        HttpGet get = new HttpGet(url);
        setJsonHeaders(get);
        sso.processRequest(get, resultListener.getResultReceiver());
	}
	
	/**
	 * Unlike getCategories, a failure with no response is logged and reaches the callback as a
	 * null onSuccess.
	 */
	public static void getCategoriesQuietly(String url, ApiCallback callback) {
		MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
        HttpResponseFragment resultListener = new  QuietCategoryFragment(callback);
        HttpGet get = new HttpGet(url);
        setJsonHeaders(get);
        sso.processRequest(get, resultListener.getResultReceiver());
	}
	
	/**
	 * The POST is sent with no body; any parameters must already be in the URL.
	 */
	public static void postCostEstimate(String url, ApiCallback callback) {
		MobileSso sso = MobileSsoFactory.getInstance( context,  ApiConfig.SSO_OPTIONS );
		HttpResponseFragment fog = new CostEstimateFragment(callback);
		HttpPost post = new HttpPost(url);
		setJsonHeaders(post);
        sso.processRequest(post, fog.getResultReceiver());
	}

	/**
	 * A form Content-Type is added only for POST requests; every request asks for JSON back.
	 */
	public static void setJsonHeaders(HttpRequest httpMsg) {
		if(httpMsg instanceof HttpPost)
			httpMsg.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpMsg.setHeader("accept", "application/json");
	}
	
}

/*
 * Wraps the news-alert web API for one installation: each call builds a WebServiceClient request
 * against a fixed base address, runs it synchronously and turns the JSON reply into Article or
 * Category objects or a success flag. The token computed once in the constructor goes with most
 * requests, either as a parameter or inside the JSON body. NewsAlertsDbManager holds a local copy
 * of articles, which getArticles, manageArticle and reloadDB update after a call succeeds.
 * getDeviceId reads a stored installation id or creates and registers one, and the other calls
 * take that id as installationId or deviceId.
 */
package com.lornetra.talriLia.newsAlerts.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.preference.PreferenceManager;

import com.lornetra.talriLia.newsAlerts.NewsAlertsConstants;
import com.lornetra.talriLia.newsAlerts.model.Article;
import com.lornetra.talriLia.newsAlerts.model.Category;
import com.lornetra.talriLia.newsAlerts.util.NewsAlertUtil;
import com.lornetra.talriLia.newsAlerts.util.WebServiceClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAlertsManager {

    //string for security token
    private String mToken = "";

    public NewsAlertsManager(Context c) {

        try {
            // Hashes the generated security code with the utility helper; if either checked
            // exception is thrown, the token stays an empty string and later requests still send
            // it.
            mToken = NewsAlertUtil.SHA1(NewsAlertsConstants.generateSecurityCode(c));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //gets the list of Preferred or Saved articles
    public ArrayList<Article> getArticles(Context context,
                                          String installationId,
                                          String whichTab,
                                          int page,
                                          double lastUpdatedSince) throws HttpException, IOException, JSONException, UnknownHostException {

        // Any tab other than "Saved", including "Recent", reads the preferred-articles endpoint.
        String endpoint = whichTab.equals("Saved") ? "api/v1/saved_articles.json" :
                "api/v1/preferred_articles.json";

        String urlString = String.format("%s/%s", "https://api.example", endpoint);

        WebServiceClient webServiceClient = new WebServiceClient(urlString);
        webServiceClient.addParam("installation_id", installationId);
        webServiceClient.addParam("security_token", mToken);

        // Page 0 or below leaves the parameter out, so the server picks the page; reloadDB relies
        // on this by passing 0.
        if(page > 0) {
            webServiceClient.addParam("page", String.valueOf(page));
        }

        // The page size is fixed at 25 articles per request.
        webServiceClient.addParam("per_page", String.valueOf(25));
        // Grouping is off so a large timestamp is sent as digits only, for example 1400000000
        // rather than "1,400,000,000". Locale.US keeps the decimal separator a dot.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        webServiceClient.addParam("last_updated_since", numberFormat.format(lastUpdatedSince));
        webServiceClient.execute(WebServiceClient.RequestMethod.GET);

        //The response is a JSON string
        String response = webServiceClient.getResponse();

        //add articles to database
        if(page == 1 && whichTab.equals("Recent")) {
            // Only the first page of the "Recent" tab is cached, and the raw JSON string is handed
            // over before parsing, so later pages and reloadDB's page-0 fetch never reach this
            // call.
            NewsAlertsDbManager.getInstance(context).storeArticleData(response);
        }

        return parseArticleData(response);
    }

    /*
        To avoid having to parse the response af the list and find the one article we need,
        we can use the endpoint api/v1/preferred_articles/:id.json to get an individual article.
     */

    public Article getArticle(int id) throws HttpException, IOException {

        // The id goes into the path, so 42 gives api/v1/preferred_articles/42.json; unlike the
        // list call, no query parameters are added.
        String endpoint = "api/v1/preferred_articles/" + id + ".json";
        String urlString = String.format("%s/%s", "https://api.example", endpoint);

        WebServiceClient webServiceClient = new WebServiceClient(urlString);

        webServiceClient.execute(WebServiceClient.RequestMethod.GET);

        String response = webServiceClient.getResponse();

        Article article = null;

        // A reply that is not a JSON object is logged and null is returned instead of throwing
        // JSONException.
        try {
            article = articleFromJson(new JSONObject(response));
        }

        catch (JSONException e) {
            e.printStackTrace();
        }

        return article;
    }

    //gets all the articles in the user's news feed
    public ArrayList<Article> getArticlesFromDB(Context c) throws SQLException {
        // Passing false asks the database manager for the whole feed rather than the single latest
        // entry.
        return NewsAlertsDbManager.getInstance(c).getRecentArticles(false);
    }

    //gets the most recent article in the user's feed
    public Article getRecentArticle(Context c) throws SQLException {
        ArrayList<Article> a = NewsAlertsDbManager.getInstance(c).getRecentArticles(true);
        // The article is returned only when exactly one row comes back; an empty list, a null list
        // or more than one row all give null.
        return (a != null && a.size() == 1) ? a.get(0) : null;
    }

    /*
        For manageArticle(), the "action argument can be "add" or "delete".
        Add = save the article
        Delete = remove the article from the saved articles
     */

    public boolean manageArticle(Context c, String deviceId, int articleId, String action)
            throws HttpException, IOException, JSONException, UnknownHostException {

        WebServiceClient webServiceClient = null;
        String isSaved = "false";

        if(action.equals("add")){
            //User saves the article

            isSaved = "true";

            // The add request carries all its parameters in the query string, and Locale.US keeps
            // the %d article id as plain ASCII digits.
            String urlString = String.format(
                    Locale.US,
                    "%s/api/v1/saved_articles.json?installation_id=%s&article_id=%d&security_token=%s",
                    "https://api.example",
                    deviceId,
                    articleId,
                    mToken);

            webServiceClient = new WebServiceClient(urlString);
            webServiceClient.execute(WebServiceClient.RequestMethod.POST);

        }
        else if(action.equals("delete")){
            //User removes the article

            isSaved = "false";

            // Delete puts the article id in the path and sends the installation id and token in
            // the query string.
            String urlString = String.format(
                    Locale.US,
                    "%s/api/v1/saved_articles/%d.json?installation_id=%s&security_token=%s",
                    "https://api.example",
                    articleId,
                    deviceId, mToken);

            webServiceClient = new WebServiceClient(urlString);
            webServiceClient.execute(WebServiceClient.RequestMethod.DELETE);
        }

        // Only an exact 200 counts as success, so a 201 or 204 returns false and leaves the local
        // database unchanged.
        boolean success = (webServiceClient.getResponseCode() == 200);

        //update the database
        if(success) {
            // The saved flag is passed as the string "true" or "false" set by whichever branch
            // ran.
            NewsAlertsDbManager.getInstance(c).manageArticle(articleId, isSaved);
        }

        return success;
    }

    //parse the list of articles
    private ArrayList<Article> parseArticleData(String rawData)
            throws JSONException {

        ArrayList<Article> articles = new ArrayList<>();

        // A missing "articles" array or "num_articles" count throws JSONException to the caller,
        // because these reads sit outside the try block.
        JSONObject root = new JSONObject(rawData);
        JSONArray articleData = root.getJSONArray("articles");
        int totalArticles = root.getInt("num_articles");

        //loop through articles and add to the news feed
        try {
            // If one entry throws, the loop ends and the articles parsed so far are returned;
            // every article gets the same server-wide total, such as 120 for a page of 25.
            for (int i = 0; i < articleData.length(); i++) {
                Article article = articleFromJson(articleData.getJSONObject(i));
                article.setTotalArticles(totalArticles);
                articles.add(article);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return articles;
    }

    //parse a single article
    private Article articleFromJson(JSONObject articleData) throws JSONException {
        Article currentArticle = new Article();
        // The opt reads fill absent fields with defaults instead of throwing: 0 for ints, an empty
        // string for text, NaN for the double and false for saved.
        currentArticle.setId(articleData.optInt("id"));
        currentArticle.setDate(articleData.optString("date"));
        currentArticle.setType(articleData.optString("article_type"));
        currentArticle.setTitle(articleData.optString("title"));
        currentArticle.setText(articleData.optString("text"));
        currentArticle.setCategoryId(articleData.optInt("article_category_id"));
        currentArticle.setLastUpdate(articleData.optDouble("last_updated_at"));
        currentArticle.setSource(articleData.optString("source"));
        currentArticle.setCreatedAt(articleData.optString("created_at"));
        currentArticle.setUpdatedAt(articleData.optString("updated_at"));
        currentArticle.setDeletedAt(articleData.optString("deleted_at"));
        currentArticle.setLastDeletedAt(articleData.optString("last_deleted_at"));
        currentArticle.setIsSaved(articleData.optBoolean("saved"));
        return currentArticle;
    }

    //parse the response when getting the list of favorite menu categories
    private ArrayList<Category> parseCategories(Context c, String rawData)
            throws JSONException {

        ArrayList<Category> items = new ArrayList<>();
        JSONObject root = new JSONObject(rawData);
        JSONArray categoryArray = root.getJSONArray("article_categories");
        // The result follows the order of the locally stored preference list and keeps only
        // entries whose id is in the server array; local ids 3, 5, 7 against server ids 7, 3 give
        // 3 then 7.
        ArrayList<Category> menu = NewsAlertsConstants.getAllPreferences(c);

        //Add saved categories
        try {
            for (int i = 0; i < menu.size(); i++) {

                Category currentCategory = menu.get(i);

                for (int j = 0; j < categoryArray.length(); j++) {

                    JSONObject savedCategory = categoryArray.getJSONObject(j);

                    // getInt throws if a server entry has no numeric id, which ends both loops and
                    // returns the matches found so far.
                    if (currentCategory.getId() == savedCategory.getInt("id")) {
                        //add category to list and break out of loop
                        items.add(currentCategory);
                        // Stopping at the first match means a duplicate id in the server array
                        // cannot add the same category twice.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;

    }

    //register an installation Id with the server
    public boolean registerDevice(String installationId)
            throws JSONException, HttpException, IOException, UnknownHostException {

        String urlString = String.format("%s/%s", "https://api.example", "devices.json");

        WebServiceClient webServiceClient = new WebServiceClient(urlString);

        // Builds the body {"device":{"installation_id":...},"security_token":...} and sends it as
        // JSON rather than as form parameters.
        JSONObject data = new JSONObject();
        JSONObject deviceObject = new JSONObject();
        deviceObject.put("installation_id", installationId);
        data.put("device", deviceObject);
        data.put("security_token", mToken);

        webServiceClient.addHeader("Accept", "application/json");
        webServiceClient.addHeader("Content-type", "application/json");
        webServiceClient.setJsonRequestData(data.toString());
        webServiceClient.execute(WebServiceClient.RequestMethod.JSONPOST);
        // As in manageArticle, any status other than exactly 200 is reported as failure.
        return (webServiceClient.getResponseCode() == 200);
    }

    //reload the list of articles
    public void reloadDB(Context c, String deviceId, String whichTab, double lastUpdatedSince)
            throws UnknownHostException, HttpException, IOException, JSONException {

        // Page 0 requests the server's default page, and a zero cutoff is formatted as "0" in the
        // request.
        ArrayList<Article> articles = getArticles(c, deviceId, whichTab, 0, 0);
        // An empty result leaves the cached articles in place; otherwise the old rows are deleted
        // before the new list is stored, so the cache is replaced rather than merged.
        if (articles != null && articles.size() > 0) {

            NewsAlertsDbManager dbManager = NewsAlertsDbManager.getInstance(c);
            dbManager.deleteArticles();
            dbManager.storeArticles(articles);

        }
    }

    //clear the user's news feed
    public void removeDBNews(Context c) throws SQLException {
        NewsAlertsDbManager.getInstance(c).deleteArticles();
    }

    //gets the user's saved categories
    public ArrayList<Category> savedCategories(Context c, String id) throws HttpException, IOException, JSONException, UnknownHostException {

        // The installation id goes into the path, and the token is added as a request parameter.
        String url = String.format("%s/api/v1/preferences/%s.json", "https://api.example", id);

        WebServiceClient webServiceClient = new WebServiceClient(url);
        webServiceClient.addParam("security_token", mToken);
        webServiceClient.execute(WebServiceClient.RequestMethod.GET);
        String response = webServiceClient.getResponse();

        return parseCategories(c, response);
    }

    //updates the user's saved categories
    public boolean updatePreferences(String installationId, String preferenceIds) throws JSONException, HttpException, IOException, UnknownHostException {

        //setup url
        String urlString = String.format("%s/api/v1/preferences/%s.json", "https://api.example", installationId);
        WebServiceClient webServiceClient = new WebServiceClient(urlString);

        //post data
        JSONObject data = new JSONObject();
        JSONObject preferenceObject = new JSONObject();
        // The category ids are sent as one string value, not a JSON array, so the server receives
        // whatever format the caller built.
        preferenceObject.put("article_category_ids", preferenceIds);
        data.put("preference", preferenceObject);
        data.put("security_token", mToken);

        webServiceClient.addHeader("Accept", "application/json");
        webServiceClient.addHeader("Content-type", "application/json");
        webServiceClient.setJsonRequestData(data.toString());
        // The update uses a JSON PUT to the same preferences path that savedCategories reads with
        // GET.
        webServiceClient.execute(WebServiceClient.RequestMethod.JSONPUT);

        int responseCode = webServiceClient.getResponseCode();

        return (responseCode == 200);

    }

    //gets the installation Id or registers a new one
    public String getDeviceId(Context c) throws UnknownHostException, JSONException, HttpException, IOException {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        String deviceId = preferences.getString("deviceId", null);

        // A new UUID is saved only after the server accepts its registration; if registerDevice
        // returns false, the id is still returned but not stored, so the next call creates and
        // registers another one.
        if (deviceId == null) {
            deviceId = NewsAlertUtil.generateUUID();
            if (registerDevice(deviceId)) {
                preferences.edit().putString("deviceId", deviceId).apply();
            }
        } else {
            deviceId = preferences.getString("deviceId", null);
        }

        return deviceId;

    }

}

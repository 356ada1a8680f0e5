/*
 * Keeps a local SQLite copy of news articles in a single table, reached through one lazily created
 * shared instance. Each public method opens the writable database through openDatabase, does its
 * work, and calls close in a finally block, so no handle stays open between calls. Server JSON is
 * upserted by article_id, while Article lists are inserted as new rows. Reads come back newest
 * first by last_updated_at. The saved flag goes through the table as the text "true" or "false",
 * which the reading side parses back into a boolean.
 */
package com.lornetra.talriLia.newsAlerts.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornetra.talriLia.newsAlerts.NewsAlertsConstants;
import com.lornetra.talriLia.newsAlerts.model.Article;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAlertsDbManager extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call; openDatabase always gets its handle through this
	 * instance.
	 */
	private static NewsAlertsDbManager sNewsAlertsDbManager;
	/**
	 * Handle from the latest openDatabase call; close shuts it and then the helper's own database.
	 */
	private SQLiteDatabase mNewsAlertsDb;
	private static final String DB_NAME = "news_alerts_db";
	/**
	 * onUpgrade is empty, so raising this version leaves the existing table unchanged.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * onCreate spells these column names as literals, so renaming a constant here must be matched
	 * there.
	 */
	private final String NEWS_ALERTS_ARTICLE_CATEGORY_ID = "article_category_id";
	private final String NEWS_ALERTS_ARTICLE_DATE = "article_date";
	private final String NEWS_ALERTS_ARTICLE_ID = "article_id";
	private final String NEWS_ALERTS_ARTICLE_SOURCE = "source";
	private final String NEWS_ALERTS_CREATED_AT = "created_at";
	private final String NEWS_ALERTS_DELETED_AT = "deleted_at";
	private final String NEWS_ALERTS_ID = "id";
	private final String NEWS_ALERTS_LAST_DELETED_AT = "last_deleted_at";
	private final String NEWS_ALERTS_LAST_UPDATED_AT = "last_updated_at";
	private final String NEWS_ALERTS_SAVED_FLAG = "is_saved_article";
	private final String NEWS_ALERTS_TABLE = "news_alerts_articles";
	private final String NEWS_ALERTS_TEXT = "article_text";
	private final String NEWS_ALERTS_TITLE = "title";
	private final String NEWS_ALERTS_TYPE = "type";
	private final String NEWS_ALERTS_UPDATED_AT = "updated_at";

	private NewsAlertsDbManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Only the context passed on the first call is kept; later contexts are ignored.
	 */
	public static NewsAlertsDbManager getInstance(Context context) {
		if (sNewsAlertsDbManager == null) {
			sNewsAlertsDbManager = new NewsAlertsDbManager(context);
		}
		return sNewsAlertsDbManager;
	}
	
	@Override
	public void close() {
		if (mNewsAlertsDb != null) {
			mNewsAlertsDb.close();
		}
		super.close();
	}

	/**
	 * Deletes all rows, since there is no where clause. The SQLException is rethrown unchanged;
	 * the catch only stands beside the finally that closes the database.
	 */
	public void deleteArticles() throws SQLException {
		try {
			openDatabase();
			mNewsAlertsDb.delete(NEWS_ALERTS_TABLE, null, null);
		} catch (SQLException e) {
			throw e;
		} finally {
			close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the local autoincrement key, separate from the server's article_id.
		// is_saved_article is text and holds "true" or "false".
		db.execSQL("CREATE TABLE " + NEWS_ALERTS_TABLE + "(" + "id"
				+ " integer primary key autoincrement," + "article_id"
				+ " integer," + "article_date" + " text, " + "title"
				+ " text, " + "type" + " text, " + "article_text" + " text, "
				+ "source" + " text, " + "created_at" + " text, " + "updated_at"
				+ " text, " + "last_updated_at" + " decimal, "
				+ "last_deleted_at" + " text, " + "deleted_at" + " text, "
				+ "article_category_id" + " integer, "
				+ "is_saved_article" + " text )");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void openDatabase() throws SQLException {
		mNewsAlertsDb = (sNewsAlertsDbManager).getWritableDatabase();
	}

	public ArrayList<Article> getRecentArticles(boolean isRecent) throws SQLException {
		ArrayList<Article> articles = new ArrayList<Article>();
		int filter ;
		// When isRecent is true, only the single newest row is read; otherwise up to
		// ARTICLES_PER_PAGE (25) rows are read.
		if(isRecent){
			filter = 1;
		}
		else{
			filter = NewsAlertsConstants.ARTICLES_PER_PAGE;
		}
		// Thirteen columns in the order the loop reads them, by index 0 through 12. Adding or
		// moving a column here means shifting those indexes.
		String ARTICLE_QUERY = "select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s order by %s desc  limit %d";
		String Articles_QUERY = String.format(Locale.US,
				ARTICLE_QUERY, NEWS_ALERTS_ARTICLE_ID, NEWS_ALERTS_ARTICLE_DATE,
				NEWS_ALERTS_TITLE, NEWS_ALERTS_TYPE, NEWS_ALERTS_TEXT, NEWS_ALERTS_ARTICLE_SOURCE, 
				NEWS_ALERTS_CREATED_AT, NEWS_ALERTS_UPDATED_AT, NEWS_ALERTS_LAST_UPDATED_AT,
				NEWS_ALERTS_LAST_DELETED_AT, NEWS_ALERTS_DELETED_AT, NEWS_ALERTS_ARTICLE_CATEGORY_ID,
				NEWS_ALERTS_SAVED_FLAG, NEWS_ALERTS_TABLE, NEWS_ALERTS_LAST_UPDATED_AT, filter);

		Cursor articlesCursor = null;
		try {
			openDatabase();
			articlesCursor = mNewsAlertsDb.rawQuery(Articles_QUERY, null);
			// This counts only the rows returned under the limit, not all rows in the table, e.g.
			// at most 1 when isRecent is true.
			int totalArticles = articlesCursor.getCount();
			if (articlesCursor.getCount() > 0) {
				articlesCursor.moveToFirst();
				while (articlesCursor.isAfterLast() == false) {
					Article article = new Article();
					article.setId(articlesCursor.getInt(0));
					article.setDate(articlesCursor.getString(1));
					article.setTitle(articlesCursor.getString(2));
					article.setType(articlesCursor.getString(3));
					article.setText(articlesCursor.getString(4));
					article.setSource(articlesCursor.getString(5));
					article.setCreatedAt(articlesCursor.getString(6));
					article.setUpdatedAt(articlesCursor.getString(7));
					article.setLastUpdate(articlesCursor.getDouble(8));
					article.setLastDeletedAt(articlesCursor.getString(9));
					article.setDeletedAt(articlesCursor.getString(10));
					article.setCategoryId(articlesCursor.getInt(11));
					// The text "true" in any letter case gives true; anything else, including
					// null, gives false.
					article.setIsSaved(Boolean.parseBoolean(articlesCursor.getString(12)));
					article.setTotalArticles(totalArticles);
					articles.add(article);
					articlesCursor.moveToNext();
				}
			}
		} catch (SQLException sqlError) {
			throw sqlError;
		} finally {
			if (articlesCursor != null) {
				articlesCursor.close();
			}
			// The cursor is closed before the database. The returned list holds plain objects, so
			// it stays usable afterwards.
			close();
		}
		return articles;
	}

	/**
	 * isSaved is stored exactly as given, so only "true" (any case) reads back as saved. SQL
	 * errors are printed and swallowed, and the caller gets no row count.
	 */
	public void manageArticle(int id, String isSaved) {
		try {
			openDatabase();
			ContentValues values = new ContentValues();
			values.put(NEWS_ALERTS_SAVED_FLAG, isSaved);

			// Matches on the server article_id, so every local row with that id is changed.
			mNewsAlertsDb.update(NEWS_ALERTS_TABLE, values,
					NEWS_ALERTS_ARTICLE_ID + "=?", new String[] { String.valueOf(id) });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	public int storeArticleData(String data) throws JSONException,
			SQLException {
		int totalRowsInserted = 0;
		// Malformed data or a missing "articles" key throws JSONException to the caller before the
		// database is opened.
		JSONObject articleObject = new JSONObject(data);
		JSONArray articles = articleObject.getJSONArray("articles");
		if (articles != null) {
			try {
				openDatabase();
				for (int i = 0; i < articles.length(); i++) {
					Cursor rememberArticleCursor = null;
					try {
						// A missing or wrongly typed field throws JSONException, which the inner
						// catch does not handle. The outer catch then ends the whole loop, and
						// rows already written stay.
						JSONObject articleData = articles.getJSONObject(i);
						ContentValues contentValues = new ContentValues();
						contentValues.put(NEWS_ALERTS_ARTICLE_ID,
								articleData.getInt("id"));
						contentValues.put(NEWS_ALERTS_ARTICLE_DATE,
								articleData.getString("date"));
						contentValues.put(NEWS_ALERTS_TITLE,
								articleData.getString("title"));
						contentValues.put(NEWS_ALERTS_TYPE,
								articleData.getString("article_type"));
						contentValues.put(NEWS_ALERTS_TEXT,
								articleData.getString("text"));
						contentValues.put(NEWS_ALERTS_ARTICLE_SOURCE,
								articleData.getString("source"));
						contentValues.put(NEWS_ALERTS_CREATED_AT,
								articleData.getString("created_at"));
						contentValues.put(NEWS_ALERTS_UPDATED_AT,
								articleData.getString("updated_at"));
						contentValues
								.put(NEWS_ALERTS_LAST_UPDATED_AT,
										articleData
												.getDouble("last_updated_at"));
						contentValues.put(NEWS_ALERTS_LAST_DELETED_AT,
								articleData.getString("last_deleted_at"));
						contentValues.put(NEWS_ALERTS_DELETED_AT,
								articleData.getString("deleted_at"));
						contentValues.put(
								NEWS_ALERTS_ARTICLE_CATEGORY_ID,
								articleData.getInt("article_category_id"));
						contentValues.put(NEWS_ALERTS_SAVED_FLAG,
								articleData.getString("saved"));
						// Looks for an existing local row with this article_id to decide between
						// insert and update.
						rememberArticleCursor = mNewsAlertsDb
								.rawQuery(
										String.format(Locale.US, "select %s from %s where %s = %d",
												NEWS_ALERTS_ID,
												NEWS_ALERTS_TABLE,
												NEWS_ALERTS_ARTICLE_ID,
												articleData.getInt("id")),
										null);
						// E.g. article 42 seen for the first time is inserted; a later sync of 42
						// overwrites that row's columns, including the saved flag sent by the
						// server.
						if (rememberArticleCursor.getCount() == 0) {
							mNewsAlertsDb.insert(NEWS_ALERTS_TABLE, null,
									contentValues);
						} else {
							mNewsAlertsDb.update(NEWS_ALERTS_TABLE,
									contentValues, NEWS_ALERTS_ARTICLE_ID
											+ "=?",	new String[] { String.valueOf(articleData.getInt("id"))});
						}
						// Counts updates as well as inserts, so the result is rows written or
						// refreshed, not only new ones.
						totalRowsInserted++;
					} catch (SQLException sqlError) {
						sqlError.printStackTrace();
					} finally {
						if (rememberArticleCursor != null) {
							rememberArticleCursor.close();
						}
					}
				}
			} catch (Exception e) {
				// Catches everything, including the JSONException from a single article, so no
				// exception reaches the caller once the database has been opened.
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return totalRowsInserted;
	}

	/**
	 * Inserts every article as a new row without looking up article_id, so storing the same
	 * article twice leaves two rows.
	 */
	public int storeArticles(ArrayList<Article> articles) throws SQLException {
		int totalRowsInserted = 0;
		try {
			openDatabase();
			for (int i = 0; i < articles.size(); i++) {
				Article articleData = articles.get(i);
				try {
					ContentValues contentValues = new ContentValues();
					contentValues.put(NEWS_ALERTS_ARTICLE_ID,
							articleData.getId());
					contentValues.put(NEWS_ALERTS_ARTICLE_DATE,
							articleData.getDate());
					contentValues.put(NEWS_ALERTS_TITLE,
							articleData.getTitle());
					contentValues.put(NEWS_ALERTS_TYPE,
							articleData.getType());
					contentValues.put(NEWS_ALERTS_TEXT,
							articleData.getText());
					contentValues.put(NEWS_ALERTS_ARTICLE_SOURCE,
							articleData.getSource());
					contentValues.put(NEWS_ALERTS_CREATED_AT,
							articleData.getCreatedAt());
					contentValues.put(NEWS_ALERTS_UPDATED_AT,
							articleData.getUpdatedAt());
					contentValues.put(NEWS_ALERTS_LAST_UPDATED_AT,
							articleData.getLastUpdate());
					contentValues.put(NEWS_ALERTS_LAST_DELETED_AT,
							articleData.getLastDeletedAt());
					contentValues.put(NEWS_ALERTS_DELETED_AT,
							articleData.getDeletedAt());
					contentValues.put(
							NEWS_ALERTS_ARTICLE_CATEGORY_ID,
							articleData.getCategoryId());
					// Written as "true" or "false", which getRecentArticles parses back with
					// Boolean.parseBoolean.
					contentValues.put(NEWS_ALERTS_SAVED_FLAG,
							String.valueOf(articleData.getIsSaved()));
					mNewsAlertsDb.insert(NEWS_ALERTS_TABLE, null,
							contentValues);
					// A failed row that throws SQLException is printed and skipped, so it is not
					// counted, and the loop goes on with the next article.
					totalRowsInserted++;
				} catch (SQLException s) {
					s.printStackTrace();
				}
			}
		} catch (SQLException sqlError) {
			throw sqlError;
		} finally {
			close();
		}
		return totalRowsInserted;
	}
}

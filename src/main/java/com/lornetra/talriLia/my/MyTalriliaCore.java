/*
 * A lazily made singleton that answers session questions for the document store by reading
 * AuthCore and NetworkSession. It builds document and image URLs from BASE_URL. It keeps sync
 * bookkeeping and encryption inputs in the default shared preferences. setContext must run before
 * any method that reads preferences, because mContext is null until then.
 */
package com.lornetra.talriLia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.talrilia.auth.AuthCore;
import com.talrilia.network.NetworkSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;

/**
 * What the document store and its sync need from the signed-in session: the member (profile) ids,
 * the CSRF token and cookies of the session, the document URLs (on the accounts server AuthCore
 * signs in to), and the key material of the local encryption (the installation id and the
 * installation time, as common.util.EncryptionHelper uses).
 */
public class MyTalriliaCore {

	private static final String BASE_URL = "https://www.carebook.example";

	private static MyTalriliaCore sInstance;

	private Context mContext;

	/**
	 * synchronized so that two threads asking at once still get one instance.
	 */
	public static synchronized MyTalriliaCore getInstance() {
		if (sInstance == null) {
			sInstance = new MyTalriliaCore();
		}
		return sInstance;
	}

	/** Hands the core the application context its preferences live in. */
	public void setContext(Context context) {
		// The application context is kept, so no activity is held after it ends.
		mContext = context.getApplicationContext();
	}

	public boolean isLoggedIn() {
		return AuthCore.getInstance().getMemberId() != null;
	}

	public String getProfileId() {
		return AuthCore.getInstance().getMemberId();
	}

	public String getCsrfToken() {
		return AuthCore.getInstance().getToken();
	}

	/** The cookies of the signed-in session (the jar AuthCore's requests use). */
	public CookieStore getCookieStore() {
		return NetworkSession.getInstance().getCookieStore();
	}

	/**
	 * The signed-in member and the family members the last sync listed (FAMILY_MEMBER_IDS).
	 */
	public String[] getAllProfileIds() {
		List<String> ids = new ArrayList<String>();
		// The signed-in member comes first, then the saved family ids in their saved order.
		ids.add(getProfileId());
		String saved = PreferenceManager.getDefaultSharedPreferences(mContext).getString("FAMILY_MEMBER_IDS", "");
		for (String id : TextUtils.split(saved, ",")) {
			// Duplicates are skipped: with member "7" and saved "7,9,7" the result is ["7", "9"].
			// An empty saved string adds nothing.
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/** Lists each family member's documents with their etags. */
	public String getFamilyUrl() {
		return BASE_URL + "/families/" + AuthCore.getInstance().getFamilyId() + "/documents.json";
	}

	public String getUrl(String name, String memberId) {
		// Uri.encode escapes the name, so a space becomes %20 while letters and hyphens stay as
		// they are.
		return BASE_URL + "/family_members/" + memberId + "/documents/" + Uri.encode(name) + ".json";
	}

	public String getImageUrl(String link) {
		return BASE_URL + "/images/" + Uri.encode(link);
	}

	/** The installation id TalriliaHelper keeps (made on first use, so the key is the same at every start). */
	public String getEncryptionKey() {
		return TalriliaHelper.getInstallationId(mContext);
	}

	public long getEncryptionSalt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		long salt = prefs.getLong("installation_time", 0);
		// 0 means the time is not yet stored. The first call saves the current time, and later
		// calls return that same value.
		if (salt == 0) {
			salt = new Date().getTime();
			// commit writes synchronously, so the salt is on disk before it is used.
			prefs.edit().putLong("installation_time", salt).commit();
		}
		return salt;
	}

	/**
	 * Notes when and for whom the documents were last synced.
	 */
	public void reportSyncComplete() {
		// Both values are written in one commit.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("LAST_DOCUMENT_UPDATE", new Date().toString())
				.putString("LAST_MY_TALRILIA_RUN_PROFILE_ID", getProfileId())
				.commit();
	}

	/**
	 * The server no longer knows the session: it ends here too.
	 */
	public void reportUnauthorized() {
		AuthCore.getInstance().clearSession();
	}

	/**
	 * Items saved before sign-in live under profile "0"; they move to the signed-in member.
	 */
	public void requestMigrationIfNeeded() {
		DocumentDatabase db = new DocumentDatabase(mContext);
		// Data is copied only when profile "0" holds some, and it goes to the current member id.
		if (db.zeroUserDataExists()) {
			db.copyDataFromZeroUser(getProfileId());
		}
	}
}

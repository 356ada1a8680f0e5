/*
 * Makes two gateway calls in order. fetchAccounts reads the first account and passes it, or null,
 * to the listener; checkMpeEligibility then follows that account's members link and passes on only
 * members whose features include MPE. Each call records the current generation when it starts, and
 * its reply is ignored if cancelRequests has raised the counter since, so a closed screen gets no
 * late callbacks.
 */
package com.pelbevio.member;

import android.content.Context;
import android.util.Log;

import com.pelbevio.api.ApiCallback;
import com.pelbevio.api.ApiClient;
import com.pelbevio.config.ApiConfig;
import com.pelbevio.mpelib.model.Links;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the member's account and the family members eligible for cost estimates.
 */
public class FamilyMembersController {
    static final String TAG = FamilyMembersController.class.getSimpleName();

    /**
     * Raised by cancelRequests: replies to requests made before are dropped.
     */
    private static int generation = 0;

    final FamilyMembersListener listener;

    public FamilyMembersController(FamilyMembersListener listener) {
        this.listener = listener;
    }

    public void fetchAccounts(Context context) {
        final int requestGeneration = generation;
        ApiClient.setContext(context);
        ApiClient.getJsonLogged(ApiConfig.ACCOUNTS_URL, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (requestGeneration != generation) return;
                JSONArray accounts = response == null ? null : response.optJSONArray("accounts");
                // Only the first account is used; a missing reply, array or entry gives null to
                // the listener, the same as an error does.
                JSONObject account = accounts == null ? null : accounts.optJSONObject(0);
                if (account == null) {
                    listener.onAccountDataRecieved(null);
                } else {
                    listener.onAccountDataRecieved(new AccountInfo(account.optString("accountId", null),
                            account.optString("name", null), Links.href(account, "accountsLinks", "accounts.members")));
                }
            }

            @Override
            public void onError(String error) {
                if (requestGeneration != generation) return;
                Log.e(TAG, "Accounts not received: " + error);
                listener.onAccountDataRecieved(null);
            }
        });
    }

    /**
     * account must be non-null because its members link is read at once; it is meant to be the
     * result of fetchAccounts.
     */
    public void checkMpeEligibility(Context context, AccountInfo account) {
        final int requestGeneration = generation;
        ApiClient.setContext(context);
        ApiClient.getJson(account.getMembersHref(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (requestGeneration != generation) return;
                ArrayList<FamilyMember2> eligible = new ArrayList<FamilyMember2>();
                JSONArray members = response == null ? null : response.optJSONArray("members");
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    // Entries that are not objects, or that lack the MPE feature, are left out.
                    if (member != null && new FeaturesParser(member).hasFeature(FeaturesParser.MPE)) {
                        // The stored member id is the healthcareservices link, not a field of the
                        // reply.
                        eligible.add(new FamilyMember2(Links.href(member, "membersLinks", "members.healthcareservices"),
                                member.optString("firstName", null), member.optString("lastName", null),
                                member.optString("relationship", null), member.optString("disclaimer", null)));
                    }
                }
                listener.onFamilyMemberDataRecieved(eligible);
            }

            @Override
            public void onError(String error) {
                if (requestGeneration != generation) return;
                Log.e(TAG, "Members not received: " + error);
                // An error gives an empty list, so the listener cannot tell it apart from having
                // no eligible members.
                listener.onFamilyMemberDataRecieved(new ArrayList<FamilyMember2>());
            }
        });
    }

    /**
     * The context is not used. Only the counter is raised; requests already sent are not stopped,
     * and their replies are just dropped.
     */
    public void cancelRequests(Context context) {
        generation++;
    }
}

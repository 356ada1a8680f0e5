/*
 * Runs the cost-estimate library's flow against the stub gateway, in order: account, eligible
 * family members, service categories, service bundles, providers near a postal code, and finally
 * one provider's estimate. Each controller reports back through a listener or a ResponseCallback
 * on its own schedule, so every step polls with waitFor before the next step uses its result. Two
 * further tests cover failures: a postal code with no providers, which yields the gateway's
 * message, and an estimate reply that cannot be read, which yields "N/A" and starts and ends
 * progress exactly once. The server is started before each test, and no teardown follows.
 */
package com.pelbevio;

import static com.lornetra.talriLia.my.MyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbevio.member.AccountInfo;
import com.pelbevio.member.FamilyMember2;
import com.pelbevio.member.FamilyMembersController;
import com.pelbevio.member.FamilyMembersListener;
import com.pelbevio.member.FeaturesParser;
import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.categories.CategoryListener;
import com.pelbevio.mpelib.categories.CategoryLoader;
import com.pelbevio.mpelib.categories.ServiceCategory;
import com.pelbevio.mpelib.controller.ProgressListener2;
import com.pelbevio.mpelib.controller.ProviderSearchController;
import com.pelbevio.mpelib.costestimate.CostEstimateManager;
import com.pelbevio.mpelib.model.SearchResultItem;
import com.pelbevio.mpelib.model.SearchResultListData;
import com.pelbevio.mpelib.model.ServiceBundle;
import com.pelbevio.mpelib.model.ServiceBundleCategory;
import com.pelbevio.mpelib.model.ServiceBundlesData;
import com.pelbevio.mpelib.servicebundles.ServiceBundlesController;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cost-estimate library through the gateway client: each call gets its bearer token from the stub token
 * server, and the estimate is the one the gateway computes from the member's plan and the provider's price.
 */
@RunWith(RobolectricTestRunner.class)
public class CostEstimateGatewayTest {
    private Context context;

    @Before
    public void startServer() {
        stubserver.StubServer.ensureStarted();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void accountToAProvidersEstimate() throws Exception {
        // A one-element array lets the anonymous listener assign the account, because captured
        // locals must be effectively final.
        final AccountInfo[] account = new AccountInfo[1];
        final ArrayList<ArrayList<FamilyMember2>> members = new ArrayList<ArrayList<FamilyMember2>>();
        FamilyMembersListener listener = new FamilyMembersListener() {
            public void onFamilyMemberDataRecieved(ArrayList<FamilyMember2> familyMembers) {
                members.add(familyMembers);
            }

            public void onFamilyMemberFeatureDataRecieved(String status, FeaturesParser features) {
            }

            public void onAccountDataRecieved(AccountInfo accountInfo) {
                account[0] = accountInfo;
            }
        };
        // fetchAccounts has to finish first, because checkMpeEligibility takes the account it
        // returns.
        new FamilyMembersController(listener).fetchAccounts(context);
        waitFor(() -> account[0] != null);
        new FamilyMembersController(listener).checkMpeEligibility(context, account[0]);
        // members receives one list per callback, and the test reads the first one.
        waitFor(() -> !members.isEmpty());
        // the third member's plan has no cost estimates
        assertEquals(2, members.get(0).size());
        // The first member is the subscriber, whose relationship code is "I".
        FamilyMember2 subscriber = members.get(0).get(0);
        assertEquals("Dana Rivera", subscriber.getFullName());
        assertEquals("I", subscriber.getRelationship());

        final ArrayList<ServiceCategory> categories = new ArrayList<ServiceCategory>();
        new CategoryLoader(new CategoryListener() {
            public void onCategoryDataRecieved(ArrayList<ServiceCategory> list) {
                categories.addAll(list);
            }
        }).load(context);
        waitFor(() -> !categories.isEmpty());
        // The first category's code, "DTP", is the category asked for in the bundle request below.
        assertEquals("DTP", categories.get(0).getCode());

        Recorder bundles = new Recorder();
        new ServiceBundlesController().requestBundles(context, bundles, subscriber.getMemberId(), "DTP", null);
        waitFor(() -> bundles.result != null);
        // ResponseCallback delivers a plain Object, so the result is cast to the type this request
        // returns.
        ServiceBundleCategory imaging = ((ServiceBundlesData) bundles.result).getServiceBundleCategories().get(0);
        assertEquals("Imaging", imaging.getName());
        ServiceBundle mri = imaging.getServiceBundles().get(0);
        assertEquals("MRI of the knee", mri.getName());

        Recorder search = new Recorder();
        // The service code comes from the first bundle, and providers are searched near postal
        // code 10001.
        new ProviderSearchController().searchProvidersByPostalCode(context, search, mri.getServiceCode(), "10001", 1);
        waitFor(() -> search.result != null);
        ArrayList<SearchResultItem> providers = ((SearchResultListData) search.result).getResults();
        assertEquals(2, providers.size());
        assertEquals("Hudson Imaging Center", providers.get(0).getName());

        // Seven text and spinner pairs are made, one for each figure of the estimate. loadEstimate
        // fills them by index.
        ArrayList<TextView> texts = new ArrayList<TextView>();
        ArrayList<ProgressBar> spinners = new ArrayList<ProgressBar>();
        for (int i = 0; i < 7; i++) {
            texts.add(new TextView(context));
            spinners.add(new ProgressBar(context));
        }
        // "$" is the currency prefix that begins every expected figure.
        new CostEstimateManager(context, "$").loadEstimate(providers.get(0).getNpi(), null, texts, spinners);
        // The test waits only for the first text to fill and then checks all seven.
        waitFor(() -> texts.get(0).getText().length() > 0);
        // allowed 920.00: deductible left 150.00, then 20 % coinsurance on 770.00
        String[] expected = {"$304.00", "$1,850.00", "$920.00", "$616.00", "$150.00", "$154.00", "$0.00"};
        for (int i = 0; i < 7; i++) {
            assertEquals(expected[i], texts.get(i).getText().toString());
        }
    }

    @Test
    public void noProvidersNearAnUnknownZipCode() throws Exception {
        Recorder search = new Recorder();
        // Here the service argument is a providers address written out in full, whereas the first
        // test passes the bundle's service code.
        new ProviderSearchController().searchProvidersByPostalCode(context, search,
                "https://mag.insurer.example/mpe/v1/members/1001-01/servicebundles/B100/providers", "99999", 1);
        // The gateway's message arrives as a String through onFailureWithSpecificMessage.
        waitFor(() -> search.failure != null);
        assertEquals("No providers found for the specified inputs.", search.failure);
    }

    @Test
    public void anUnreadableEstimateReplyEndsItsProgressOnce() throws Exception {
        // ProgressCounter is passed as the manager's context, so the progress calls it receives
        // can be counted.
        ProgressCounter counter = new ProgressCounter(context);
        ArrayList<TextView> texts = new ArrayList<TextView>();
        texts.add(new TextView(context));
        ArrayList<ProgressBar> spinners = new ArrayList<ProgressBar>();
        spinners.add(new ProgressBar(context));
        // the gateway has nothing at this address and answers with a plain-text 404
        new CostEstimateManager(counter, "$").loadEstimate("https://mag.insurer.example/mpe/v1/nowhere", null, texts, spinners);
        waitFor(() -> texts.get(0).getText().length() > 0);
        // The main looper is idled twenty times with short sleeps, about 200 ms in all, so that a
        // late second start or finish would be counted before the asserts.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("N/A", texts.get(0).getText().toString());
        // Progress starts once and ends once, even though the reply could not be read.
        assertEquals(1, counter.started);
        assertEquals(1, counter.finished);
    }

    /**
     * Wrapping the application makes one object both the Context that CostEstimateManager needs
     * and a ProgressListener2 that counts its calls.
     */
    static class ProgressCounter extends ContextWrapper implements ProgressListener2 {
        int started;
        int finished;

        ProgressCounter(Context base) {
            super(base);
        }

        public void onProgressStarted() {
            started++;
        }

        public void onProgressBarFinished() {
            finished++;
        }
    }

    static class Recorder implements ResponseCallback {
        /**
         * The fields are volatile, so the polling test thread sees values written by whichever
         * thread runs the callback.
         */
        volatile Object result;
        volatile Object failure;

        public void onSuccess(Object object) {
            result = object;
        }

        public void onFailureWithSpecificMessage(String message) {
            failure = message;
        }

        public void onFailure(Object obj) {
            // Stores the object as it arrives, so failure is not always a String.
            failure = obj;
        }
    }
}

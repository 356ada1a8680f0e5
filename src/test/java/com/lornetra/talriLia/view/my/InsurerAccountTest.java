package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.layout.RotatingAnimation;
import com.lornetra.talriLia.model.MemberServiceData;
import com.lornetra.talriLia.my.ClaimDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.MyTalriliaQueueManager;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The insurer account link: the account's documents come down, its ID card and its claims show. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InsurerAccountTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HubTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        // the member's validated insurance, as the insurance screen saves it
        InsuranceDataItem insurance = new InsuranceDataItem();
        insurance.setCarrierId(NonDbConstants.AETNA_CARRIER_ID);
        insurance.setNarrowNetworkLogin(NonDbConstants.CARRIER_TYPE_AETNA);
        insurance.setMemberId("W123456789");
        insurance.setGroupNumber("0123456-001-00001");
        new DocumentDatabase(app).insertDataItemSync(insurance, "primary-medical", AuthCore.getInstance().getMemberId());
    }

    @Test
    public void linkedAccountShowsItsIdCardAndClaims() throws Exception {
        final NavigatorAccountActivity link = Robolectric.buildActivity(NavigatorAccountActivity.class, linkIntent("")).setup().get();
        ((EditText) link.findViewById(R.id.navigator_username)).setText("patlee");
        ((EditText) link.findViewById(R.id.navigator_password)).setText("Sunrise9");
        link.findViewById(R.id.navigator_login).performClick();

        // the accepted link starts the sync that brings the account's documents
        final List<Intent> next = new ArrayList<Intent>();
        runSyncsUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(link).getNextStartedActivity();
                if (started != null) {
                    next.add(started);
                }
                return !next.isEmpty();
            }
        });
        assertEquals(MyAetnaActivity.class.getName(), next.get(0).getComponent().getClassName());
        assertEquals(next.get(0).getSerializableExtra("AetnaNavigatorLinked").toString(), saved().getAccountLinkId());

        final MyAetnaActivity account = Robolectric.buildActivity(MyAetnaActivity.class, next.get(0)).setup().get();
        // the account screen checks that the linked family members have come down, syncing again until they have;
        // the card pictures come with them. The sync rewrites documents it fetches again (delete, then insert), so
        // the screens open once the documents have stayed in place for a second.
        final long[] steadySince = {0};
        final String[] state = {""};
        try {
        runSyncsUntil(new Callable<Boolean>() {
            public Boolean call() {
                DocumentDatabase database = new DocumentDatabase(app);
                String member = AuthCore.getInstance().getMemberId();
                boolean cardPicture = false;
                for (String name : database.getAllDocumentNames(member)) {
                    cardPicture |= name.endsWith("-card-0-medical");
                }
                boolean ready = account.mController.getCurrentStatus() == MyAetnaController.Status.NOT_RUNNING && cardPicture
                        && !MyTalriliaQueueManager.isSyncRunning() && database.getAvailableIdCards(member, "0") != null
                        && database.getSavedDataItemsSync(member, MyTalriliaDocument.DOCUMENT_TYPE.FAMILY_MEMBER).size() == 2
                        && database.getSavedDataItemsSync(member, MyTalriliaDocument.DOCUMENT_TYPE.CLAIM).size() == 4;
                state[0] = account.mController.getCurrentStatus() + " picture=" + cardPicture + " syncing="
                        + MyTalriliaQueueManager.isSyncRunning() + " cards=" + database.getAvailableIdCards(member, "0");
                if (!ready) {
                    steadySince[0] = 0;
                } else if (steadySince[0] == 0) {
                    steadySince[0] = System.currentTimeMillis();
                }
                return ready && System.currentTimeMillis() - steadySince[0] >= 1000;
            }
        });
        } catch (AssertionError e) {
            throw new AssertionError(state[0], e);
        }

        // ID card: the subscriber's medical card opens as a picture
        account.findViewById(R.id.my_aetna_idcards).performClick();
        final IdCardsAetnaActivity cards = Robolectric.buildActivity(IdCardsAetnaActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cards.findViewById(R.id.medical).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, cards.findViewById(R.id.pharmacy).getVisibility());
        cards.findViewById(R.id.medical).performClick();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof RotatingAnimation
                        && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.main_activity_card_face)).getDrawable() != null;
            }
        });

        // claims: the subscriber's medical claims, received before completed
        account.findViewById(R.id.my_aetna_claims).performClick();
        final MyClaimsActivity claims = Robolectric.buildActivity(MyClaimsActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return claims.findViewById(R.id.medical).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, claims.findViewById(R.id.dental).getVisibility());
        claims.findViewById(R.id.medical).performClick();
        ClaimsView list = Robolectric.buildActivity(ClaimsView.class, shadowOf(claims).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.claimsList);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ClaimDataItem claim = (ClaimDataItem) rows.getAdapter().getItem(i);
            shown.add(claim.getId() == -1 ? claim.getName() : claim.getProvider());
        }
        assertEquals(List.of("Received", "Bay Imaging", "Completed", "Harbor Clinic"), shown);
    }

    @Test
    public void wrongInsurerPasswordLinksNothing() throws Exception {
        final NavigatorAccountActivity link = Robolectric.buildActivity(NavigatorAccountActivity.class, linkIntent("")).setup().get();
        ((EditText) link.findViewById(R.id.navigator_username)).setText("patlee");
        ((EditText) link.findViewById(R.id.navigator_password)).setText("wrong");
        link.findViewById(R.id.navigator_login).performClick();
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("", saved().getAccountLinkId());
        assertTrue(link.findViewById(R.id.progressRelativeLayoutNavigator).getVisibility() != View.VISIBLE);
    }

    /** A carrier logo given as a bare path, not a URL, leaves the link screen up; the logo is fetched off the UI thread. */
    @Test
    public void aLogoThatIsNoUrlLeavesTheLinkScreenUp() throws Exception {
        final NavigatorAccountActivity link = Robolectric.buildActivity(NavigatorAccountActivity.class,
                linkIntent("/images/carrier-logo.png")).setup().get();
        MyTestSupport.waitFor(() -> ((ImageView) link.findViewById(R.id.carrierLogo)).getDrawable() != null);
        assertTrue(link.findViewById(R.id.navigator_login).isShown());
    }

    /** The insurer contacts: each row opens its own program, the basic life row too. */
    @Test
    public void basicLifeContactRowOpensItsOwnProgram() throws Exception {
        // the linked account's contact programs as the sync brings them down: a subdocument of the account, each
        // program vaulted with the password's key
        MyTestSupport.waitFor(() -> TalriliaCrypto.key1Exists(app));
        byte[] key1 = TalriliaCrypto.getKey1(app);
        DocumentDatabase database = new DocumentDatabase(app);
        InsuranceDataItem insurance = saved();
        insurance.setAccountLinkId("nav-1");
        database.insertDataItemSync(insurance, "primary-medical", AuthCore.getInstance().getMemberId());
        database.insertDocumentSync(PasswordKeyTest.document("nav-1", "{\"sub_documents\":{\"contactInfo\":\"ci-1\"}}"));
        database.insertDocumentSync(PasswordKeyTest.document("ci-1", new JSONObject()
                .put("money", new JSONObject().put("vaulted_data", PasswordKeyTest.vault(key1,
                        "{\"programName\":\"Money for Health\",\"phone\":\"1-800-555-0150\"}")))
                .put("life", new JSONObject().put("vaulted_data", PasswordKeyTest.vault(key1,
                        "{\"programName\":\"Basic Life Insurance\",\"phone\":\"1-800-555-0160\"}")))
                .toString()));
        final ContactAetnaActivity contacts = Robolectric.buildActivity(ContactAetnaActivity.class).setup().get();
        MyTestSupport.waitFor(() -> contacts.findViewById(R.id.basiclife).getVisibility() == View.VISIBLE);
        contacts.findViewById(R.id.basiclife).performClick();
        assertEquals("Basic Life Insurance Contact:", shadowOf(contacts).getNextStartedActivity().getStringExtra("TITLE"));
    }

    /** Runs the one-shot document syncs the app starts (as the system would) until the condition holds (at most 45 s). */
    private void runSyncsUntil(final Callable<Boolean> condition) throws Exception {
        MyTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null && MyTalriliaDocumentService.class.getName().equals(service.getComponent().getClassName())
                        && service.getIntExtra("command", 0) == MyTalriliaDocumentService.QUERY) {
                    Robolectric.buildService(MyTalriliaDocumentService.class, service).create().startCommand(0, 1);
                }
                return condition.call();
            }
        }, 45000);
    }

    /** What the insurance screen hands the link screen: the carrier's member-service data. */
    private Intent linkIntent(String logo) throws Exception {
        MemberServiceData service = new MemberServiceData(new JSONObject()
                .put("name", "Insurer Navigator").put("url", "http://www.carrier.example").put("logo", logo)
                .put("member_service_auth_fields", new org.json.JSONArray()
                        .put(new JSONObject().put("name", "User name")).put(new JSONObject().put("name", "Password"))));
        return new Intent(app, NavigatorAccountActivity.class)
                .putExtra(MyInsurance.EXTRA_IS_AETNA_CARRIER, true)
                .putExtra("memberServiceData", service);
    }

    private InsuranceDataItem saved() {
        InsuranceDataItem item = (InsuranceDataItem) new DocumentDatabase(app)
                .getSavedDataItemsSync(AuthCore.getInstance().getMemberId(),
                        MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE).get(0);
        assertNotNull(item);
        return item;
    }
}

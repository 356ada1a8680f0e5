package com.lornetra.talriLia.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FamilyMemberDataItem;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.my.TalriliaCrypto;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeyTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        MyTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        StubServer.ensureStarted();
    }

    @After
    public void tearDown() throws Exception {
        MyTestSupport.newProcess();
    }

    /**
     * Vaulted items (the insurer account's family members) open only with the key the sign-in made from the password:
     * once the key is cleared, a wrong password in the password dialog leaves them closed, the right one opens them.
     */
    @Test
    public void wrongPasswordDoesNotOpenEncryptedItems() throws Exception {
        MyTestSupport.signIn(app, "pat.lee@example.com", "garden42");
        MyTestSupport.waitFor(() -> TalriliaCrypto.key1Exists(app));
        DocumentDatabase db = new DocumentDatabase(app);
        InsuranceDataItem insurance = new InsuranceDataItem();
        insurance.setAccountLinkId("nav-1");
        db.insertDataItemSync(insurance, "primary-medical", "11");
        db.insertDocumentSync(document("nav-1", "{\"sub_documents\":{\"familyMembers\":\"fm-1\"}}"));
        JSONObject vaulted = new JSONObject().put("0001", new JSONObject()
                .put("vaulted_data", vault(TalriliaCrypto.getKey1(app), "{\"name\":\"PAT SUBSCRIBER\"}")));
        db.insertDocumentSync(document("fm-1", vaulted.toString()));
        assertEquals("PAT SUBSCRIBER", read(db).get(0).getName());

        TalriliaCrypto.clearKey1(app);
        assertNull(read(db));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> outcome = new AtomicReference<String>();
        VerifyPasswordDialog dialog = new VerifyPasswordDialog(activity, new VerifyPasswordDialog.VerifyPasswordDialogListener() {
            public void onPasswordVerified() {
                outcome.set("verified");
            }

            public void onCancelClicked() {
                outcome.set("cancel");
            }

            public void onUserNotLoggedIn() {
                outcome.set("not logged in");
            }
        });
        dialog.show();
        final View incorrect = dialog.findViewById(R.id.incorrectPasswordText);
        ((EditText) dialog.findViewById(R.id.passwordText)).setText("Garden42");
        dialog.findViewById(R.id.doneButton).performClick();
        MyTestSupport.waitFor(() -> incorrect.getVisibility() == View.VISIBLE);
        assertFalse(TalriliaCrypto.key1Exists(app));
        assertNull(read(db));

        ((EditText) dialog.findViewById(R.id.passwordText)).setText("garden42");
        dialog.findViewById(R.id.doneButton).performClick();
        MyTestSupport.waitFor(() -> outcome.get() != null);
        assertEquals("verified", outcome.get());
        List<MyTalriliaDataItem> members = read(db);
        assertEquals(1, members.size());
        assertEquals("PAT SUBSCRIBER", members.get(0).getName());
        assertEquals("0001", ((FamilyMemberDataItem) members.get(0)).getNumber());
    }

    /** The family members as the screens read them; null when the store asks for the password key. */
    private List<MyTalriliaDataItem> read(DocumentDatabase db) throws Exception {
        final AtomicReference<List<MyTalriliaDataItem>> items = new AtomicReference<List<MyTalriliaDataItem>>();
        final AtomicReference<Boolean> noKey = new AtomicReference<Boolean>(false);
        db.getSavedDataItemsAsync("11", DOCUMENT_TYPE.FAMILY_MEMBER, new MyTalriliaDataItem.MyTalriliaDataItemListener() {
            public void onDocumentsRead(List<MyTalriliaDataItem> dataItems) {
                items.set(dataItems);
            }

            public void onNoKey1() {
                noKey.set(true);
            }
        });
        MyTestSupport.waitFor(() -> items.get() != null || noKey.get());
        return items.get();
    }

    static MyTalriliaDocument document(String name, String content) {
        MyTalriliaDocument doc = new MyTalriliaDocument();
        doc.setName(name);
        doc.setProfile("11");
        doc.setContent(content);
        doc.setEtag(name + "-1");
        return doc;
    }

    /** What the server's vault holds: IV (16) + salt (8) + AES/CBC of the data under key1 stretched with the salt. */
    static String vault(byte[] key1, String data) throws Exception {
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        char[] key1Chars = new char[key1.length];
        for (int i = 0; i < key1.length; i++) {
            key1Chars[i] = (char) key1[i];
        }
        byte[] key2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit")
                .generateSecret(new PBEKeySpec(key1Chars, salt, 5000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key2, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
        byte[] all = new byte[24 + encrypted.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(salt, 0, all, 16, 8);
        System.arraycopy(encrypted, 0, all, 24, encrypted.length);
        return Base64.encodeToString(all, Base64.DEFAULT);
    }
}

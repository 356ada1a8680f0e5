package com.lornetra.talriLia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;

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
     * once the key is cleared, a wrong password leaves them closed, the right one opens them.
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
        assertFalse(verify("Garden42"));
        assertFalse(TalriliaCrypto.key1Exists(app));
        assertNull(read(db));

        assertTrue(verify("garden42"));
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

    private boolean verify(String password) throws Exception {
        final AtomicReference<Boolean> verified = new AtomicReference<Boolean>();
        TalriliaCrypto.verifyPasswordAsync(app, password, new TalriliaCrypto.VerifyPasswordAsyncListener() {
            public void onPasswordVerified(boolean ok) {
                verified.set(ok);
            }
        });
        MyTestSupport.waitFor(() -> verified.get() != null);
        return verified.get();
    }

    private static MyTalriliaDocument document(String name, String content) {
        MyTalriliaDocument doc = new MyTalriliaDocument();
        doc.setName(name);
        doc.setProfile("11");
        doc.setContent(content);
        doc.setEtag(name + "-1");
        return doc;
    }

    /** What the server's vault holds: IV (16) + salt (8) + AES/CBC of the data under key1 stretched with the salt. */
    private static String vault(byte[] key1, String data) throws Exception {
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

/*
 * Checks how EmailAccountTask stores an account's password in the ORMLite cache. With a key, the
 * password is written encrypted and read back as plain text by both the task and
 * EmailAccountsLoader. Without a key, the row is stored with a null password. Each test begins a
 * new LockSmithDevice process and binds AppState to the Robolectric application, whose cache
 * helper the assertions query directly. The helper is released afterwards.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.utils.AppState;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.valmelix.host.LockSmithDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobilePrintApplication.class)
public class EmailAccountStorageTest {

    @Before
    public void newProcess() throws Exception {
        // The process is reset first, then the application is handed to AppState, whose cache
        // helper both tests read.
        LockSmithDevice.newProcess();
        AppState.getInstance().setApp((MobilePrintApplication) RuntimeEnvironment.getApplication());
    }

    @After
    public void closeCache() {
        // Releasing the ORMLite helper lets the next test open its own helper.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void passwordIsStoredEncryptedAndReadBackWithTheKey() throws Exception {
        EmailAccount account = new EmailAccount("ann");
        account.setEmailAddress("ann@example.com");
        account.setPassword("mail-secret");
        // loadAccount stores the account and returns it with the password readable again through
        // key-1.
        assertEquals("mail-secret", new EmailAccountTask(account, "key-1").loadAccount().getPassword());

        String stored = AppState.getInstance().getCacheHelper().getEmailAccountDao().queryForAll().get(0).getPassword();
        // The stored value differs from the plain password.
        assertNotEquals("mail-secret", stored);
        List<EmailAccount> loaded = new EmailAccountsLoader(AppState.getInstance().getCacheHelper(), "key-1").call();
        // The loader reads the same row and decrypts it with the same key.
        assertEquals("mail-secret", loaded.get(0).getPassword());
    }

    /** Without a key to encrypt with, the account is stored without its password, never in plain text. */
    @Test
    public void passwordThatCannotBeEncryptedIsNotStored() throws Exception {
        EmailAccount account = new EmailAccount("ann");
        account.setPassword("mail-secret");
        new EmailAccountTask(account, null).loadAccount();
        // With a null key, the single stored row has no password at all.
        assertNull(AppState.getInstance().getCacheHelper().getEmailAccountDao().queryForAll().get(0).getPassword());
    }
}

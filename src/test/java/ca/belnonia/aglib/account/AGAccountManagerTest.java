/*
 * Checks that the signed-in account and its token outlive the account manager object: after both
 * are saved, the static instance is cleared and init builds a new manager, which must read back
 * the same account fields and a token that is still valid.
 */
package ca.belnonia.aglib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ca.belnonia.aglib.TestEnv;
import ca.belnonia.aglib.models.Account;
import ca.belnonia.aglib.models.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AGAccountManagerTest {

    @Test
    public void accountAndTokenSurviveRestart() throws Exception {
        TestEnv.bootstrap(null);
        Account account = new Account();
        account.id = "7";
        account.email = "a@b.c";
        AGAccountManager.getInstance().setCurrentAccount(account);
        Token token = new Token();
        token.accessToken = "abc";
        token.refreshToken = "r";
        token.expiresIn = 3600;
        token.issuedAt = 1;
        AGAccountManager.getInstance().saveToken(token);

        // Clearing the private static field drops the in-memory manager, so the assertions below
        // can pass only if init restores what setCurrentAccount and saveToken stored, not fields
        // of the old object.
        Field instance = AGAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AGAccountManager.init(Account.class);

        AGAccountManager restarted = AGAccountManager.getInstance();
        assertEquals("7", restarted.getCurrentAccount().id);
        assertEquals("a@b.c", restarted.getCurrentAccount().email);
        assertEquals("abc", restarted.getToken().accessToken);
        assertTrue(restarted.getToken().isValid());
    }
}

/*
 * Keeps one process-wide holder for the signed-in account and the auth token, and mirrors both
 * into the app's shared preferences as Gson JSON. `init` builds the instance with the account
 * subclass to deserialize; `getInstance` otherwise builds one lazily with `Account`. The account
 * is read from storage when the instance is built and written back on every set or delete. The
 * token is read from storage lazily on the first `getToken` and then kept in memory.
 */
package ca.belnonia.aglib.account;

import android.content.SharedPreferences;
import android.util.Log;

import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.Account;
import ca.belnonia.aglib.models.Token;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AGAccountManager {
    
    private static final String PREF_TOKEN = "PREF_TOKEN";
    private Token token;

    private static final String PREF_ACCOUNT = "ca.belnonia.ACCOUNT_KEY";

    private static final String TAG = AGAccountManager.class.getSimpleName();
    private static AGAccountManager instance;
    private Account currentAccount;
    /**
     * Class Gson builds when reading the stored account; it must be `Account` or a subclass,
     * because the result is cast to `Account`.
     */
    private Class accountClass = Account.class;

    public Account getCurrentAccount() {
        return currentAccount;
    }

    private AGAccountManager() {}

    private AGAccountManager(Class accountClass) {
        this.accountClass = accountClass;
        loadCurrentAccountFromLocal();
    }

    /**
     * Replaces any existing instance and reloads the stored account at once, so it should run
     * before the first `getInstance`, or the account is parsed as plain `Account`.
     */
    public static void init(Class klass) {
        instance = new AGAccountManager(klass);
    }

    /**
     * A null argument is ignored; clearing goes through `deleteAccount`.
     */
    public void setCurrentAccount(Account account) {
        if (account != null) {
            this.currentAccount = account;
            if (currentAccount == null) {
                Log.e(TAG,"Setting null account ? ");
            }
            saveCurrentAccountInLocalStorage();
        }
    }

    /**
     * Gson writes a null account as the text "null", which is not empty, and it parses back to
     * null on the next load.
     */
    public void deleteAccount() {
        this.currentAccount = null;
        saveCurrentAccountInLocalStorage();
    }

    public static AGAccountManager getInstance() {
        if (instance == null) {
            instance = new AGAccountManager();
            instance.loadCurrentAccountFromLocal();
        }

        return instance;
    }

    public void loadCurrentAccountFromLocal() {
        // Reset first so that a missing entry or one that fails to parse leaves no account rather
        // than the previous one.
        currentAccount = null;

        String currentAccountJSON = AGAppController.getSharedPreferences().getString(PREF_ACCOUNT, "");

        if (!currentAccountJSON.isEmpty()) {
            Log.d(TAG, "Local Account was found");

            try {
                currentAccount = (Account)new Gson().fromJson(currentAccountJSON, accountClass);
            }
            catch (JsonSyntaxException jsex) {
                Log.e(TAG, "Local account parsing error:" + jsex.getMessage());
            }
        }
        else {
            Log.d(TAG,"No local Account available");
        }
    }

    public void saveCurrentAccountInLocalStorage() {
        SharedPreferences localStorage = AGAppController.getSharedPreferences();
        String currentAccountJSON = new Gson().toJson(currentAccount);

        SharedPreferences.Editor localStorageEditor = localStorage.edit();
        localStorageEditor.putString(PREF_ACCOUNT, currentAccountJSON);
        // `apply` queues the write to disk without waiting for it to finish.
        localStorageEditor.apply();
    }

    public void saveToken(Token token) {
        if (token != null) {
            // Expiry is computed only when the token arrives without one, so an expiry that is
            // already set is kept.
            if (token.expiry == null) {
                token.computeExpiry();
            }
            AGAppController.getSharedPreferences().edit().putString(PREF_TOKEN, new Gson().toJson(token)).apply();
            this.token = token;
        }
    }

    /**
     * The in-memory token wins; storage is read only while it is null. On a parse failure a fresh
     * `Token` is returned but not cached, so each later call parses the stored JSON again.
     */
    public Token getToken() {
        if (token == null) {
            String json = AGAppController.getSharedPreferences().getString(PREF_TOKEN, null);

            if (json == null) {
                return null;
            }

            try {
                token = new Gson().fromJson(json, Token.class);
            }
            catch(JsonSyntaxException ex) {
                AGLog.e(TAG ,"Illegal json for token ?  : " + ex.toString());
                return new Token();
            }
        }

        return token;
    }

    public void deleteToken() {
        this.token = null;
        // Putting null in a SharedPreferences editor removes the key.
        AGAppController.getSharedPreferences().edit().putString(PREF_TOKEN, null).apply();
    }
}

/*
 * Signs in directly through RestSession against the stub server, then runs one or two sync
 * services per test and checks what they stored in the provider database or the helper stores.
 * Setup opens the database on a separate thread before the REST address is set, polls until the
 * session is authorized, and inserts the mailbox's account row. Teardown clears the cached API
 * version, destroys the sessions and stops the server. sync, service and column are the shared
 * helpers the tests go through.
 */
package com.ixlevan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.account.AccountService;
import com.ixlevan.android.service.apiversion.ApiVersionService;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.contact.ExtensionService;
import com.ixlevan.android.service.extensioninfo.ExtensionInfoService;
import com.ixlevan.android.service.i18n.LanguageListService;
import com.ixlevan.android.service.phonenumber.PhoneNumberService;
import com.ixlevan.android.service.specialnumberservice.SpecialNumberService;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The syncs that follow sign-in, each run through its service against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest {
    /**
     * Set in setup and used by column and by the tests to reach the provider and helper stores.
     */
    private Context app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database opens (and the app takes over stored server addresses) before the
        // server replacement's address is set, as at a real start.
        Thread open = new Thread(new Runnable() {
            public void run() {
                RCMProviderBase.openDatabaseConnectionIfNeeded();
            }
        });
        // join blocks until the database is open, so the address set next is not overwritten by
        // the stored one.
        open.start();
        open.join();
        // The address that start returns is stored as the REST URL, so every later request goes to
        // this server.
        RCMConfig.set_REST_URL(app, stubserver.Main.start(0));
        RestSession session = RestSession.createSession(Long.MIN_VALUE);
        session.authorize("16505550100", "101", "secret101", false);
        // Polls at most 500 times, 20 ms apart (about 10 seconds), and the assertEquals that
        // follows reports a session that never authorized.
        for (int i = 0; i < 500 && session.getState() != RestSessionState.AUTHORIZED; i++) {
            Thread.sleep(20);
        }
        assertEquals(RestSessionState.AUTHORIZED, session.getState());
        // The mailbox's account row, which sign-in makes before these syncs run.
        app.getContentResolver().insert(UriHelper.getUri("account_info", 1001), null);
    }

    @After
    public void tearDown() {
        // The API version is cached for the whole process; later tests start without one.
        RCMProviderHelper.saveServiceApiVersion(app, "");
        // Every session is destroyed so the next test signs in from scratch.
        RestSession.destroyAll(true);
        stubserver.Main.stop();
    }

    /** Runs the sync and waits for its listener; the error code, 0 on success. */
    private static int sync(AbstractService service, Runnable start) throws InterruptedException {
        // Counted down by whichever listener callback comes first.
        final CountDownLatch done = new CountDownLatch(1);
        // An array so the anonymous listener can write to it; Integer.MIN_VALUE stays when no
        // callback arrives within the wait, which fails the callers' check for 0.
        final int[] code = {Integer.MIN_VALUE};
        service.setListener(new RestRequestListener() {
            @Override
            public void onRequestSuccess() {
                code[0] = 0;
                done.countDown();
            }

            @Override
            public void onRequestFailure(int errorCode) {
                code[0] = errorCode;
                done.countDown();
            }
        });
        start.run();
        // Each round waits up to 20 ms and then idles the main looper, so callbacks posted to the
        // main thread still run; after 500 rounds the code is returned whatever it is.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            done.await(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    private static <T extends AbstractService> T service(Class<T> type) {
        // ServiceFactory is looked up by class name, and the cast throws if it returns a different
        // type.
        return type.cast(ServiceFactory.getInstance().getService(type.getName()));
    }

    private String column(String table, String column, String selection) {
        // Rows are ordered by the column itself and each value is followed by ';', so pins come
        // back as "101;102;200;", and no rows give an empty string.
        Cursor c = app.getContentResolver().query(UriHelper.getUri(table, 1001), new String[] {column}, selection, null, column);
        try {
            StringBuilder values = new StringBuilder();
            while (c.moveToNext()) {
                values.append(c.getString(0)).append(';');
            }
            return values.toString();
        } finally {
            // The cursor is closed even when reading it throws.
            c.close();
        }
    }

    @Test
    public void accountAndApiVersion() throws Exception {
        final AccountService account = service(AccountService.class);
        assertEquals(0, sync(account, new Runnable() {
            public void run() {
                account.updateAccountData();
            }
        }));
        // The account sync writes the brand into the mailbox's account row.
        assertEquals("1210", RCMProviderHelper.simpleQueryWithMailboxId(app, "account_info", "BRAND_ID"));
        final ApiVersionService api = service(ApiVersionService.class);
        assertEquals(0, sync(api, new Runnable() {
            public void run() {
                api.updateData();
            }
        }));
        // The stored version is cleared in tearDown because it is cached for the whole process.
        assertEquals("7.3.0.100", RCMProviderHelper.getServiceApiVersion(app));
    }

    @Test
    public void companyDirectoryPagesIntoExtensions() throws Exception {
        final ExtensionService extensions = service(ExtensionService.class);
        assertEquals(0, sync(extensions, new Runnable() {
            public void run() {
                extensions.updateExtension(app);
            }
        }));
        // All three extensions are present once every page of the directory has been stored.
        assertEquals("101;102;200;", column("extensions", "pin", null));
        assertEquals("Carl Diaz;", column("extensions", "display_name", "pin = '102'"));
    }

    @Test
    public void extensionInfoAndLanguages() throws Exception {
        final ExtensionInfoService info = service(ExtensionInfoService.class);
        assertEquals(0, sync(info, new Runnable() {
            public void run() {
                info.updateData();
            }
        }));
        assertTrue(RCMProviderHelper.isSMSFeatureEnabled(app, 1001));
        assertTrue(RCMProviderHelper.isAdminUser(app, 1001));
        assertEquals(1033, LanguageDataStore.getUserServerLanguage());
        final LanguageListService languages = service(LanguageListService.class);
        assertEquals(0, sync(languages, new Runnable() {
            public void run() {
                languages.updateData();
            }
        }));
        // The language sync stores four languages, and the user's server language is looked up
        // among them.
        assertEquals(4, LanguageDataStore.getAllItemsFromDb().size());
        assertEquals("en-US", LanguageDataStore.getExtensionUserServerLanguage().getLocaleCode());
    }

    @Test
    public void phoneNumbersAndSpecialNumbers() throws Exception {
        final PhoneNumberService numbers = service(PhoneNumberService.class);
        assertEquals(0, sync(numbers, new Runnable() {
            public void run() {
                numbers.updateData();
            }
        }));
        assertEquals("+16505550100;+16505550101;+18005550110;", column("phone_numbers", "REST_phoneNumber", null));
        final SpecialNumberService special = service(SpecialNumberService.class);
        assertEquals(0, sync(special, new Runnable() {
            public void run() {
                special.updateData(app, true);
            }
        }));
        // The emergency number is stored as not allowed for RingOut, the rule
        // CallValidatorRulesTest checks from the dialer.
        assertEquals("0;", column("special_number", "IS_RINGOUT_ENABLED", "PHONE_NUMBER = '911'"));
    }

    @Test
    public void clientInfoKeepsPagesUntilTheyExpire() throws Exception {
        final ClientInfoService client = service(ClientInfoService.class);
        // Before any sync no hash is stored, so it counts as expired; after the sync it no longer
        // does.
        assertTrue(client.isHashExpired(app));
        assertEquals(0, sync(client, new Runnable() {
            public void run() {
                client.updateClientInfo();
            }
        }));
        // The billing page address is taken from the client info the sync stored.
        assertTrue(RCMProviderHelper.getMobileWebBillingStr(app).contains("/mobileweb/mobileWebBilling"));
        assertFalse(client.isHashExpired(app));
    }
}

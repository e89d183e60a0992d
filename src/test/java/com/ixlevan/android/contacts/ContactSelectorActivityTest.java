/*
 * Inserts one extension row into the app's provider for the current mailbox, opens
 * ContactSelectorActivity in extension-list mode, and picks that extension. The test checks that
 * the pick finishes the screen with the extension's pin as the number and its display name as the
 * name. The database connection is opened before the mailbox is read and the row is inserted.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking a company extension as the recipient of a new text. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorActivityTest {

    @Test
    public void aPickedExtensionIsReturnedWithItsNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RCMProviderBase.openDatabaseConnectionForSettingsMigration(context);
        long mailbox = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentValues extension = new ContentValues();
        extension.put("mailboxId", mailbox);
        extension.put("display_name", "Carol");
        extension.put("pin", "101");
        extension.put("ext_mailboxId", 555L);
        extension.put("starred", 0);
        // The row is keyed by the current mailbox, so an extension list for that mailbox can
        // include it.
        context.getContentResolver().insert(UriHelper.getUri("extensions", mailbox), extension);

        Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS")
                .setClass(context, ContactSelectorActivity.class)
                .putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 1);
        ContactSelectorActivity screen = Robolectric.buildActivity(ContactSelectorActivity.class, intent).setup().get();
        ListView list = screen.getListView();
        // Polls up to 100 times with 20 ms sleeps, about two seconds, idling the main looper on
        // each pass so posted results are delivered. It stops early once two positions exist.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Two adapter positions, with the inserted extension at position 1, the one clicked next.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The extension has a single number, its pin, so the dialog offers one choice.
        assertEquals(1, picker.getListView().getAdapter().getCount());
        Shadows.shadowOf(picker).clickOnItem(0);

        assertTrue(screen.isFinishing());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        // The pin, not ext_mailboxId, is returned as the contact's number.
        assertEquals("101", result.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER"));
        assertEquals("Carol", result.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME"));
    }
}

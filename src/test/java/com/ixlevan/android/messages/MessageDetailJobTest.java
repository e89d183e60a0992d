/*
 * Drives one voicemail from the stub server through the detail screen: it is opened, downloaded,
 * played, marked unread and deleted. After every action the test polls with waitUntil, because the
 * resulting work finishes asynchronously. Three helpers read state from three places: stored reads
 * the app's provider, onServer reads the stub server, and rowOf reads the message list.
 */
package com.ixlevan.android.messages;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A voicemail opened from the message list: downloaded, played, marked unread and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppSession session = new AppSession();

    /** The voicemail's row in the app's provider: read status (Status), REST_availability, sync_status. */
    private int[] stored(long msgId) {
        // Looks up the message by MsgID in the current mailbox's messages URI; the three returned
        // ints follow the projection order, so index 0 is Status, 1 is REST_availability and 2 is
        // sync_status.
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("messages",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()),
                new String[] {"Status", "REST_availability", "sync_status"}, "MsgID = ?", new String[] {"" + msgId}, null)) {
            // Returns null when no row matches the id.
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1), c.getInt(2)} : null;
        }
    }

    /**
     * Scans the stub server's messages for this extension; returns null when the id is absent.
     */
    private static JsonObject onServer(long msgId) {
        for (JsonObject m : stubserver.Main.messages(AppSession.EXTENSION)) {
            if (m.get("id").getAsLong() == msgId) {
                return m;
            }
        }
        return null;
    }

    private static int rowOf(ListView list, long msgId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Skips adapter items that are not cursors, reads the message id from the cursor's
            // column 2, and returns -1 when no row matches.
            if (row instanceof Cursor && ((Cursor) row).getLong(2) == msgId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void voicemailIsPlayedMarkedUnreadAndDeleted() throws Exception {
        // External storage is reported as mounted before any download is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's player: Robolectric's ShadowMediaPlayer plays any source for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A copy-on-write list is used because the create listener may add a player while a
        // waitUntil condition is streaming over the list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        JsonObject voicemail = null;
        // The loop keeps the last VoiceMail in server order; voicemail stays null if the server
        // has none.
        for (JsonObject m : stubserver.Main.messages(AppSession.EXTENSION)) {
            voicemail = "VoiceMail".equals(m.get("type").getAsString()) ? m : voicemail;
        }
        long id = voicemail.get("id").getAsLong();
        assertEquals("Unread", voicemail.get("readStatus").getAsString());
        IxleVanMain main = session.signIn();
        ListView list = (ListView) main.findViewById(R.id.text_messages_list);
        // The wait requires the row's index to be above 0, not merely found.
        waitUntil("the voicemail in the list", () -> list.getAdapter() != null && rowOf(list, id) > 0);

        AppSession.tapRow(list, rowOf(list, id));
        MessageDetailActivity detail = session.waitForStarted(MessageDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's own autoplay check runs first
        waitUntil("read on opening", () -> "Read".equals(onServer(id).get("readStatus").getAsString()));
        // A Status of 1 is the stored "read" state after opening.
        assertEquals(1, stored(id)[0]);

        View download = detail.findViewById(R.id.playback_btnDownload);
        View play = detail.findViewById(R.id.playback_btnPlay);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The download counts as finished once sync_status reads 2 and the play button is visible.
        waitUntil("the recording downloaded", () -> stored(id)[2] == 2 && play.getVisibility() == View.VISIBLE);
        play.performClick();
        // Any created player that has reached STARTED is enough to pass.
        waitUntil("the recording playing", () -> players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED));

        detail.findViewById(R.id.btnTopRightImage).performClick();
        // tapInDialogs must report that it found and tapped the item with the mark-unopened text.
        assertTrue(AppSession.tapInDialogs(detail.getString(R.string.messageview_mark_unopened)));
        waitUntil("unread on the server", () -> "Unread".equals(onServer(id).get("readStatus").getAsString()));
        // Status returns to 0 in the provider once the server shows the message as unread.
        assertEquals(0, stored(id)[0]);

        detail.findViewById(R.id.btnTrash).performClick();
        // The main looper is idled so that the confirmation dialog is showing before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted on the server", () -> "Deleted".equals(onServer(id).get("availability").getAsString()));
        // Deletion is complete once the stored REST_availability reads 10 and rowOf no longer
        // finds the row.
        waitUntil("gone from the list", () -> stored(id)[1] == 10 && rowOf(list, id) < 0);
    }
}

/*
 * Drives the main screen's new-text section end to end. It first checks that the send button stays
 * off with no recipient and that a blank body brings up the empty-content alert with nothing sent.
 * It then adds a recipient by typing a number and pressing Enter, and a second by running the
 * contact picker activity and feeding its result back by hand. After sending, it compares two
 * views of the same send: sent() reads the stub server's store and stored() reads the app's
 * provider. It expects one pager message to the extension and one SMS to the normalised number,
 * each stored with send status 3, and the screen back on the message list.
 */
package com.ixlevan.android.messages;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new text from the main screen's new-message section to a typed number and a colleague picked from the
 * company directory: refused while it has no recipient or only blanks, then sent, one message each, through
 * the server; the screen hands back to the message list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTextJobTest {

    @Rule
    public final AppSession session = new AppSession();

    /**
     * The one body text used throughout, so sent() and stored() can find this test's messages by
     * subject alone.
     */
    private static final String TEXT = "Hello from Ann";

    /** What the app's provider keeps of the sent text: "MsgID/MsgType/ToPhone/RCM_SEND_STATUS" a row. */
    private static List<String> stored() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("messages",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()),
                new String[] {"MsgID", "MsgType", "ToPhone", "RCM_SEND_STATUS"}, "REST_subject = ?", new String[] {TEXT}, "MsgType")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "/" + c.getInt(1) + "/" + c.getString(2) + "/" + c.getInt(3));
            }
        }
        return rows;
    }

    /** The outbound copies of the text in the server's store of extension 101: "id/type/recipient". */
    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (JsonObject m : stubserver.Main.messages(AppSession.EXTENSION)) {
            if (m.has("subject") && TEXT.equals(m.get("subject").getAsString())) {
                // Only the first recipient is read; a copy sent to several recipients would show
                // just the first.
                JsonObject to = m.getAsJsonArray("to").get(0).getAsJsonObject();
                out.add(m.get("id").getAsString() + "/" + m.get("type").getAsString() + "/"
                        + (to.has("extensionNumber") ? to.get("extensionNumber") : to.get("phoneNumber")).getAsString());
            }
        }
        return out;
    }

    /**
     * Returns the first direct child of the recipient field that is an instance of the given type,
     * or null when there is none. Nested views are not searched.
     */
    private static <T extends View> T child(ExpandableEditText field, Class<T> type) {
        for (int i = 0; i < field.getChildCount(); i++) {
            if (type.isInstance(field.getChildAt(i))) {
                return type.cast(field.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void textToATypedNumberAndAPickedColleagueIsSentOnceToEach() throws Exception {
        IxleVanMain main = session.signIn();
        session.openSection(IxleVanMain.MainActivities.Text);
        ExpandableEditText to = (ExpandableEditText) main.findViewById(R.id.edit_contact_area);
        EditText message = (EditText) main.findViewById(R.id.message_edittext);
        View send = main.findViewById(R.id.send_sms_btn);

        // Refused: no recipient keeps the send button off; blanks only are refused with the empty-text alert.
        message.setText(TEXT);
        // With a body but no recipient, the send button must stay disabled.
        assertFalse(send.isEnabled());
        EditText typed = child(to, EditText.class);
        typed.requestFocus();
        typed.setText("(415) 555-0199");
        // Pressing Enter in the field's inner EditText turns the typed text into a recipient. The
        // wait confirms that exactly one recipient was added.
        typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the typed recipient", () -> to.getContact().size() == 1);
        message.setText("   ");
        send.performClick();
        // Running the main looper's queued work lets the send click's alert appear before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.send_message_error_empty_content), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The blank body was refused before reaching the server, so the server store holds no copy
        // of the text.
        assertEquals(0, sent().size());

        // A colleague picked from the company directory (its number in the picker).
        child(to, ImageButton.class).performClick();
        // The picker opened by the field's image button is captured from the recorded start and
        // built as a real activity from that intent.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, pick).setup().get();
        ListView directory = selector.getListView();
        // The directory loads asynchronously; the wait ends once it has more than two rows.
        waitUntil("the company directory", () -> directory.getAdapter() != null && directory.getAdapter().getCount() > 2);
        // The index starts at 0 and each matching cursor row overwrites it, so the last row with
        // the matching display name is tapped. Rows that are not cursors are skipped.
        int carl = 0;
        for (int i = 0; i < directory.getAdapter().getCount(); i++) {
            Object row = directory.getAdapter().getItem(i);
            carl = row instanceof Cursor && "Carl Diaz".equals(((Cursor) row).getString(((Cursor) row)
                    .getColumnIndex("display_name"))) ? i : carl;
        }
        AppSession.tapRow(directory, carl);
        // Tapping the row opens a choice dialog; the first item is chosen, which yields the
        // extension, as the server check below shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Robolectric does not route a finished activity's result back to the caller, so the
        // picker's result code and intent are delivered to the main activity here.
        shadowOf(main).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // With a second recipient the app shows a tip dialog; it must be dismissed with its OK
        // button before sending.
        Button ok = ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok); // the tip on several recipients
        assertEquals(main.getString(R.string.dialog_btn_ok), ok.getText().toString());
        ok.performClick();
        assertEquals(2, to.getContact().size());

        message.setText(TEXT);
        send.performClick();
        // The wait needs both conditions: the two copies on the server, and every provider row
        // ending in "/3". That means each row has reached send status 3, not merely been inserted.
        waitUntil("both sent and stored", () -> sent().size() == 2 && stored().stream().allMatch(r -> r.endsWith("/3")));
        assertEquals(MessagesFragment.class, main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container).getClass());
        // One pager message to extension 102 and one SMS to the typed number, each stored once as sent (3).
        List<String> server = sent();
        // Entries are sorted by the part after the server id: "/Pager/102" sorts before
        // "/SMS/+14155550199" because 'P' precedes 'S'. The varying ids are then dropped from the
        // comparison.
        server.sort((a, b) -> a.substring(a.indexOf('/')).compareTo(b.substring(b.indexOf('/'))));
        assertEquals(List.of("/Pager/102", "/SMS/+14155550199"),
                List.of(server.get(0).substring(server.get(0).indexOf('/')), server.get(1).substring(server.get(1).indexOf('/'))));
        // After the sort, server.get(1) is the SMS and server.get(0) the pager message. The
        // provider rows, ordered by MsgType, must be "smsId/10/14155550199/3" then
        // "pagerId/20/102/3": the SMS number loses its plus sign in storage.
        assertEquals(List.of(server.get(1).split("/")[0] + "/10/14155550199/3", server.get(0).split("/")[0] + "/20/102/3"), stored());
        // The receiving extension's store must hold the text as its second entry, showing the
        // pager message was delivered to the colleague.
        assertEquals(TEXT, stubserver.Main.messages("102").get(1).get("subject").getAsString());
    }
}

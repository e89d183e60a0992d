/*
 * Seeds a text and a two-page fax from another user, mounts storage and signs in, then checks the
 * main message list under each title-bar filter. The Voice and Fax filters are checked for their
 * rows' labels: a voicemail's length, and each fax's page count in the singular or plural string.
 * The first fax is then opened in its detail screen, loaded and previewed. Its PDF's last page is
 * read with PDFBox and compared with the text that was sent.
 */
package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The message list of the main screen: a text that another user of the account sent arrives in it, and the
 * title bar's filters (All, Text, Voice, Fax) keep the messages of their kind; a voicemail shows its length and a
 * fax its pages, which its preview shows all of.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aTextFromAnotherUserShowsInTheListAndTheFiltersKeepTheirKindWithLengthsAndPages() throws Exception {
        // Sent before sign-in, so the first sync already brings the text into the list.
        AppSession.sendText("102", "secret102", "101", "Lunch at noon?");
        // The text given here ends up on the fax's last page, which is read back at the end of the
        // test.
        AppSession.sendFax("102", "secret102", "+16505550101", "Keys are at the desk.\nCall me back.\nDana", 2);
        // Storage is mounted before the app starts so that loading the fax later has a file
        // location to write to.
        AppSession.mountExternalStorage();

        IxleVanMain main = session.signIn();
        ListView list = (ListView) main.findViewById(R.id.text_messages_list);
        // The list fills asynchronously after the sync, so the test polls for the sender's row
        // before reading anything else.
        AppSession.waitUntil("the text in the list", () -> names(list).contains("Carl Diaz"));
        // The text is stored in the local message store as well as listed.
        assertTrue(AppSession.storedMessages("Lunch at noon?") > 0);
        assertTrue(names(list).containsAll(Arrays.asList("Dana Fox", "Eve Moss")));

        // The drop-down lists All, Text, Voice and Fax, in that order.
        AppSession.pickFilter(main.findViewById(R.id.title), 2);
        // Position 2 of the drop-down is Voice; the text's sender leaving the list shows that the
        // filter has been applied.
        AppSession.waitUntil("the voicemails", () -> !names(list).contains("Carl Diaz"));
        assertEquals(Arrays.asList("Dana Fox"), names(list));
        // A voicemail row's label holds its length in minutes and seconds.
        assertEquals(Arrays.asList("0:08"), AppSession.texts(list, R.id.label));
        AppSession.pickFilter(main.findViewById(R.id.title), 3);
        // Position 3 is Fax; waiting until the voicemail row is gone shows the switch has been
        // applied.
        AppSession.waitUntil("the faxes", () -> !names(list).contains("Dana Fox"));
        assertEquals(Arrays.asList("Carl Diaz", "Eve Moss"), names(list));
        // The laid-out row keeps the sender's name, and the detail shows it.
        assertEquals("Carl Diaz", ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.name)).getText().toString());
        // A fax shows its page count, in the list and in its detail: a document of 2 pages and a text file.
        String threePages = main.getString(R.string.fax_pages, 3);
        // The second fax has a single page and so uses the singular string, while the first uses
        // the plural string with 3.
        assertEquals(Arrays.asList(threePages, main.getString(R.string.fax_page, 1)), AppSession.texts(list, R.id.label));
        // Position equal to the header count is the first data row, the three-page fax.
        AppSession.tapRow(list, list.getHeaderViewsCount());
        MessageDetailActivity fax = session.waitForStarted(MessageDetailActivity.class);
        assertEquals(threePages, ((TextView) fax.findViewById(R.id.message_details_pages)).getText().toString());
        // The detail's name view is a container whose first child is the TextView that holds the
        // name.
        assertEquals("Carl Diaz", ((TextView) ((ViewGroup) fax.findViewById(R.id.message_details_name)).getChildAt(0)).getText().toString());
        // The fax arrives as one PDF of all its pages: loaded and viewed, the preview's last page is the third of three, the text's lines.
        JsonObject received = stubserver.Main.messages(AppSession.EXTENSION).stream().filter(m -> "Fax".equals(m.get("type").getAsString())
                && "Carl Diaz".equals(m.getAsJsonObject("from").get("name").getAsString())).findFirst().get();
        // fileNames is a JSON array; toString gives its JSON text, so a single entry shows the fax
        // as one PDF file.
        assertEquals("[\"fax.pdf\"]", received.get("fileNames").toString());
        fax.findViewById(R.id.btnLoad).performClick();
        // The View button becomes visible only once loading has finished, which is polled for.
        AppSession.waitUntil("the fax loaded", () -> fax.findViewById(R.id.btnView).getVisibility() == View.VISIBLE);
        fax.findViewById(R.id.btnView).performClick();
        // The detail starts the preview for a result; Robolectric records the start without
        // launching it, so the preview is built from the recorded intent.
        AppSession.waitUntil("the preview", () -> shadowOf(fax).peekNextStartedActivityForResult() != null);
        PDFPreviewActivity preview = Robolectric.buildActivity(PDFPreviewActivity.class,
                shadowOf(fax).getNextStartedActivityForResult().intent).setup().get();
        // The counter shows the third of three pages, matching the page count in the list.
        assertEquals(preview.getString(R.string.fax_preview_page_counter, 3, 3), AppSession.lastPageCounter(preview));
        PDFTextStripper lastPage = new PDFTextStripper();
        // Starting at page 3 keeps only the last page's text; PDFTextStripper ends each extracted
        // line with a newline, hence the trailing one.
        lastPage.setStartPage(3);
        assertEquals("Keys are at the desk.\nCall me back.\nDana\n",
                lastPage.getText(Loader.loadPDF(new File(preview.getIntent().getStringExtra("filePath")))));
        // Position 1 is Text; the fax sender leaving the list shows the switch is done.
        AppSession.pickFilter(main.findViewById(R.id.title), 1);
        AppSession.waitUntil("the texts", () -> !names(list).contains("Eve Moss"));
        assertTrue(names(list).contains("Carl Diaz") && !names(list).contains("Dana Fox"));
    }

    /**
     * Reads the sender names of the rows through the shared texts helper.
     */
    private static List<String> names(ListView list) {
        return AppSession.texts(list, R.id.name);
    }
}

package com.ixlevan.android.faxout;

import static com.ixlevan.android.faxout.DocumentsJobTest.tapInDialogs;
import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ringcentralapp.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Fax out: a document of the app is sent as a fax to a typed number; the outbox row ends sent and the server holds the fax. */
@RunWith(RobolectricTestRunner.class)
public class FaxOutJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    private static int sendStatus(Context app) {
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("outbox",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()), new String[]{"SEND_STATUS"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void typedRecipientAndDocumentAreFaxedThroughTheServer() throws Exception {
        File pdf = tmp.newFile("memo.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        session = AppSession.start();
        session.signIn();
        // The document comes into the app from another app, then its preview sends it as a fax.
        Robolectric.buildActivity(LoginScreen.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .setClass(RuntimeEnvironment.getApplication(), LoginScreen.class)).setup();
        IxleVanMain main = session.waitForStarted(IxleVanMain.class);
        session.acceptTerms();
        waitUntil("the documents list", () -> main.findViewById(R.id.fax_out_files_listview) != null);
        ListView list = (ListView) main.findViewById(R.id.fax_out_files_listview);
        waitUntil("the imported document", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        waitUntil("the preview", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        PDFPreviewActivity preview = Robolectric.buildActivity(PDFPreviewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        preview.findViewById(R.id.btnTopRightImage).performClick();
        tapInDialogs(preview.getString(R.string.faxout_document_context_menu_faxout));
        FaxOutMainActivity faxOut = Robolectric.buildActivity(FaxOutMainActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ListView attachments = (ListView) faxOut.findViewById(R.id.fax_out_documents_listview);
        waitUntil("the attachment", () -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);

        ExpandableEditText to = (ExpandableEditText) faxOut.findViewById(R.id.edit_contact_area);
        to.setText("+16505550123");
        faxOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the recipient", () -> to.getContact().size() == 1);
        faxOut.findViewById(R.id.btnTopRight).performClick();

        Context app = RuntimeEnvironment.getApplication();
        waitUntil("the fax sent", () -> sendStatus(app) == 7);
        JsonObject fax = null;
        for (JsonObject m : stubserver.Main.messages(AppSession.EXTENSION)) {
            fax = "Fax".equals(m.get("type").getAsString()) && "Outbound".equals(m.get("direction").getAsString()) ? m : fax;
        }
        assertTrue("the server holds the fax", fax != null);
        assertEquals("+16505550123", fax.getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }
}

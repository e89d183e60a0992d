/*
 * Checks that choosing the company on SetFilterActivity widens the call log from the signed-in
 * extension's calls to the company's. The test reads the four starting rows, reaches the filter
 * screen through the top-right menu's groups entry, and confirms the choice. It then checks the
 * stored default call log type and the five rows shown after returning to the main screen. Rows
 * are read with CallLogJobTest.labels.
 */
package com.ixlevan.android.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.rcfragments.CallLogsFragment;
import com.ringcentralapp.android.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An administrator switches the call log from her own calls to the company's on the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class CompanyCallLogJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void theCompanyFilterShowsTheCallsOfEveryExtension() throws Exception {
        IxleVanMain main = session.signIn();
        CallLogsFragment log = (CallLogsFragment) session.openSection(IxleVanMain.MainActivities.Calllog);
        ListView list = log.getListView();
        // Four rows before any filter change: only the extension's own calls.
        AppSession.waitUntil("her own calls", () -> CallLogJobTest.labels(list).size() == 4);
        assertEquals(Arrays.asList("Bob Stone", "Bob Stone", "Carl Diaz", "Dana Fox"), CallLogJobTest.labels(list));

        log.getView().findViewById(R.id.btnTopRightImage).performClick();
        // The top-right button opens a menu in a dialog. Its groups entry is found by the
        // resource's text, and the assertion fails if no dialog offered it.
        assertTrue(AppSession.tapInDialogs(main.getString(R.string.contact_top_right_menu_groups)));
        SetFilterActivity filter = session.waitForStarted(SetFilterActivity.class);
        CheckedTextView company = filter.findViewById(R.id.set_company);
        company.performClick();
        assertTrue(company.isChecked());
        // The header's top-right button confirms the choice. After it the screen is finishing and
        // the stored default call log type reads 1, which the next two assertions check.
        filter.findViewById(R.id.extension_groups_header).findViewById(R.id.btnTopRight).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(1, RCMProviderHelper.getDefaultCallLogType(main));

        // The list is awaited only after returning to the main screen. The extra row appears
        // fourth, among the extension's four calls.
        session.backToMain();
        // Carl's own call to her extension is listed beside the calls of her log.
        AppSession.waitUntil("the company's calls", () -> CallLogJobTest.labels(list).size() == 5);
        assertEquals(Arrays.asList("Bob Stone", "Bob Stone", "Carl Diaz", "Ann Lee", "Dana Fox"), CallLogJobTest.labels(list));
    }
}

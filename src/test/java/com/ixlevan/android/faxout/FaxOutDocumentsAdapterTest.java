/*
 * Drives the attachment adapter with a listener that records what it hears. Two rows are built
 * through getView, then each row is tapped twice. The test checks the order of the count and edge
 * events, and that the delete set ends empty.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The attachments list of a new fax in edit mode: rows are checked for removal. */
@RunWith(RobolectricTestRunner.class)
public class FaxOutDocumentsAdapterTest {
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Sets the type from the name the same way the app does, so each row shows the type its
     * extension gives.
     */
    private static DocumentItem doc(String name) {
        DocumentItem item = new DocumentItem();
        item.documentFullName = name;
        item.documentType = FaxOutDocumentType.getExtensionType(name);
        return item;
    }

    @Test
    public void checkingRowsCountsThemAndReportsOnlyTheEdgesOfSomeSelected() {
        DocumentItem a = doc("a.pdf");
        DocumentItem b = doc("b.txt");
        FaxOutDocumentsAdapter adapter = new FaxOutDocumentsAdapter(RuntimeEnvironment.getApplication(), true,
                new ArrayList<DocumentItem>(Arrays.asList(a, b)));
        adapter.setDocumentsSelectionListener(new FaxOutDocumentsAdapter.DocumentSelectedForDeleteListener() {
            public void selectedDocumentsCount(int num) {
                mEvents.add("count " + num);
            }

            public void someDocumentsSelected(boolean someSelected) {
                mEvents.add("some " + someSelected);
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A null convertView makes the adapter inflate a fresh row bound to each item.
        View rowA = adapter.getView(0, null, parent);
        View rowB = adapter.getView(1, null, parent);

        rowA.performClick();
        rowB.performClick();
        rowA.performClick();
        rowB.performClick();

        // The first "count 0" comes before any tap. Then A on gives "some true" before "count 1",
        // B on gives "count 2", and A off gives "count 1". B off takes the set to zero: "some
        // false" before "count 0".
        assertEquals(Arrays.asList("count 0", "some true", "count 1", "count 2", "count 1", "some false", "count 0"),
                mEvents);
        assertEquals(0, adapter.getDocumentsForDelete().size());
    }
}

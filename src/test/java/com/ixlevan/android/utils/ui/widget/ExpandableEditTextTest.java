/*
 * Builds an ExpandableEditText in a bare activity and drives its inner EditText with editor
 * actions and key events. The tests check how typed text becomes a recipient, how delete removes
 * recipients, and how the field limits and collapses its list. setUp wires two listeners that
 * record into the test's fields: deletes counts delete callbacks, and the next listener turns
 * accepted text into a contact and logs it in handedOn. Each test gets a fresh activity and field,
 * because @Before runs again for every test.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The recipients field of a new text or fax. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableEditTextTest {

    private Activity activity;
    private ExpandableEditText field;
    private EditText edit;
    private int deletes;
    private final ArrayList<String> handedOn = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new ExpandableEditText(activity, null);
        // Setting the field as content attaches it to a window, so it can take and lose focus.
        activity.setContentView(field);
        // The inner EditText is found by type among the field's direct children, and the loop
        // keeps the last match.
        for (int i = 0; i < field.getChildCount(); i++) {
            if (field.getChildAt(i) instanceof EditText) {
                edit = (EditText) field.getChildAt(i);
            }
        }
        field.setOnDeleteContactListener(new ExpandableEditText.OnDeleteContactListener() {
            @Override
            public void onDeleteContact() {
                deletes++;
            }
        });
        field.setOnClickNextListener(new ExpandableEditText.OnClickNextListener() {
            @Override
            public void onClickNext() {
                // Only text that isEditTextVerf accepts is handed on, and the contact built from
                // it uses the text as both its name and its number.
                if (field.isEditTextVerf()) {
                    handedOn.add(field.getText());
                    field.setContact(new ExpandableEditTextContact(activity, field.getText(), field.getText(), true));
                }
            }
        });
    }

    private ExpandableEditTextContact contact(String name, String number, boolean valid) {
        return new ExpandableEditTextContact(activity, name, number, valid);
    }

    @Test
    public void typedTextHandedOnByNextBecomesOneRecipientOnce() {
        edit.setText("6505551234");
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Both Next and Enter are sent. Once one of them has taken the text, the field is empty,
        // so the other must not add a second recipient.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals(1, handedOn.size());
        assertEquals(1, field.getContact().size());
        ExpandableEditTextContact recipient = field.getContact().get(0);
        assertEquals("6505551234", recipient.number);
        // A ten-digit number gets the phone type.
        assertEquals(ExpandableEditTextContact.NUMBER_TYPE_PHONE, recipient.number_type);
        // getText is empty once the text has become a recipient, while isEmpty stays false because
        // a recipient exists.
        assertEquals("", field.getText());
        assertFalse(field.isEmpty());
    }

    @Test
    public void recipientTypesFollowTheNumber() {
        // A short number such as 101 counts as an extension, and an invalid entry gets no type.
        assertEquals(ExpandableEditTextContact.NUMBER_TYPE_EXTENSION, contact("Ann", "101", true).number_type);
        assertEquals(ExpandableEditTextContact.NUMBER_TYPE_NONE, contact("x", "abc", false).number_type);
        ExpandableEditTextContact personal = contact("", "6505551234", true);
        // An empty name falls back to the number.
        assertEquals("6505551234", personal.name);
        personal.setContactIDs(7, 8, "lookup");
        // isPersonal follows the lookup key: it is true when a key is given and false with null,
        // whatever the two ids are.
        assertTrue(personal.isPersonal);
        ExpandableEditTextContact company = contact("Bob", "102", true);
        company.setContactIDs(9, 10, null);
        assertFalse(company.isPersonal);
    }

    @Test
    public void deleteOnAnEmptyFieldSelectsTheLastRecipientThenRemovesIt() {
        field.setContact(contact("Ann", "101", true));
        field.setContact(contact("Bob", "102", true));
        KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        // On empty text, the first delete only selects the last recipient; the second removes it
        // and fires the delete listener once.
        edit.dispatchKeyEvent(del);
        assertEquals(2, field.getContact().size());
        assertTrue(field.getTextItem(1).isSelected());
        edit.dispatchKeyEvent(del);
        assertEquals(1, field.getContact().size());
        assertEquals("Ann", field.getContact().get(0).name);
        assertEquals(1, deletes);
    }

    @Test
    public void theFieldKeepsAtMostTheMaximumAndFoldsIntoOneLineWhenLeft() {
        // Four contacts are offered under a limit of three, and the last one is dropped.
        field.setMaxRecipientsCount(3);
        String[] names = {"Ann", "Bob", "Cid", "Dan"};
        for (String name : names) {
            // Every number is 10 followed by the name's length, so all four are 103.
            field.setContact(contact(name, "10" + name.length(), true));
        }
        assertEquals(3, field.getContact().size());

        field.requestEditFocus();
        // Focus is requested first so there is focus to clear. With the keyboard hidden and the
        // edit focus gone, the field folds into one line.
        field.setKeyboardVisible(false);
        field.clearContactEditTextFocus();
        assertTrue(field.isCollapsed());
        // The one-line text shows the first two names and counts the rest, so three recipients
        // give two names and "+1".
        assertEquals("Ann, Bob +1", field.getSingleLineText().toString());
        // The recipient items are hidden while the one-line text is shown.
        assertEquals(View.GONE, field.getTextItem(0).getVisibility());

        // showAllItems expands the field again and makes the items visible.
        field.showAllItems();
        assertFalse(field.isCollapsed());
        assertEquals(View.VISIBLE, field.getTextItem(0).getVisibility());
    }
}

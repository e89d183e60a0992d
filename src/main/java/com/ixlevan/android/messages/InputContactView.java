/*
 * Provides a recipient field that switches between a free-text edit box and a fixed label showing
 * one chosen contact. setContact fills the label, blocks typing in the edit box with an input
 * filter and moves focus to the label. A delete key press while the label is highlighted reverses
 * this: it clears the contact and restores a filter that accepts typing. Both children report
 * focus to one outer listener with a combined state, and the outer text watcher is called by hand
 * after each switch. The Back key is intercepted before the input method and routed to the hosting
 * activity's back handling.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ringcentralapp.android.R;

public class InputContactView extends FrameLayout {
    private Context mContext;
    private OnContactEditClickListener onContactEditClickListener;
    private EditText mContactEditText;
    private TextView mShowContactControl;
    /**
     * Highlight for the contact label. dispatchKeyEvent compares the label's background to this
     * exact instance by reference, so the focus listener must set this same object for delete to
     * remove the contact.
     */
    private Drawable mNormalImage;
    private View.OnFocusChangeListener mOuterFocusListener;
    /**
     * Last watcher given to setTextChangedListener. It is kept so setContact and the delete path
     * can call afterTextChanged directly after they switch between label and edit box.
     */
    private TextWatcher mOuterTextWatcher;
    private Contact mContact;
    /**
     * Set from outside through setKeyboardVisible. showKeyboard toggles the soft input only while
     * this is false, because a toggle while the keyboard is open would close it.
     */
    private boolean mKeyboardShowing = false;
    private OnClickNextListener onClickNextListener;

    public InputContactView(Context context) {
        super(context);
        init(context, null);
    }

    public InputContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setOnClickNextListener(OnClickNextListener onClickNextListener) {
        this.onClickNextListener = onClickNextListener;
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // inflate attaches the layout to this view, so the findViewById calls below search inside
        // it and must run after this line.
        View panel = inflate(context, R.layout.new_msg_to_field, this);
        panel.setBackgroundColor(this.getResources().getColor(R.color.bgColorMain));

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap on the panel only moves focus to the label. A tap while the label
                // already has focus opens the keyboard and drops the highlight, so a later delete
                // is swallowed instead of removing the contact.
                if (!mShowContactControl.hasFocus()) {
                    mShowContactControl.requestFocus();
                } else {
                    showKeyboard();
                    mShowContactControl.setBackgroundDrawable(null);
                }
            }
        });

        mContactEditText = (EditText) findViewById(R.id.select_contact_edittext);
        mContactEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mContactEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the edit box gains focus, the label gets mNormalImage, which is the state
                // in which delete removes the contact. Losing focus removes the highlight, hides
                // the cursor and parks the caret at the end of the text.
                if (hasFocus) {
                    mShowContactControl.setBackgroundDrawable(mNormalImage);
                    mContactEditText.setCursorVisible(true);
                } else {
                    mShowContactControl.setBackgroundDrawable(null);
                    mContactEditText.setCursorVisible(false);
                    mContactEditText.setSelection(mContactEditText.getText().length());
                }

                if (mOuterFocusListener != null) {
                    // Passes true if the edit box just gained focus or the label holds it, so the
                    // outer listener does not see a loss when focus moves between the two
                    // children.
                    mOuterFocusListener.onFocusChange(v, hasFocus || mShowContactControl.hasFocus());
                }
            }
        });

        mContactEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean b = false;
                        // Done, Next and the Enter key (reported as IME_NULL) all go to
                        // onClickNextListener and are reported as handled. Other actions return
                        // false and get default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
                            onClickNextListener.onClickNext();
                            b = true;
                        }
                        return b;
                    }
                });

        mContactEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onContactEditClickListener != null) {
                    onContactEditClickListener.onContactEditClick();
                }
            }
        });

        mShowContactControl = (TextView) findViewById(R.id.fixed_contact);
        mShowContactControl.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mOuterFocusListener != null) {
                    mOuterFocusListener.onFocusChange(v, hasFocus || mContactEditText.hasFocus());
                }
            }
        });

        mNormalImage = this.getResources().getDrawable(R.drawable.bg_chooes_nor);
    }

    public void setTextChangedListener(TextWatcher l) {
        // addTextChangedListener adds rather than replaces. Two calls leave both watchers on the
        // edit box, but only the last one is kept for the manual afterTextChanged calls.
        mContactEditText.addTextChangedListener(l);
        mOuterTextWatcher = l;
    }

    public void setFocusChangedListener(View.OnFocusChangeListener l) {
        mOuterFocusListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean ret = true;

        // The delete handling applies only while the label is visible; with it hidden every key
        // goes to super below. Non-delete keys go straight to super.
        if (mShowContactControl.getVisibility() == VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // With no highlight, a delete key down is consumed here and never reaches the
                    // edit box.
                    if (mShowContactControl.getBackground() == null) {
                        return ret;
                    } else if (mShowContactControl.getBackground() == mNormalImage) {
                        // Delete on a highlighted contact removes it and returns to free text input
                        mContact = null;
                        mShowContactControl.setText("");
                        mContactEditText.setHint("");
                        // Replaces the blocking filter set by setContact with one that returns its
                        // input unchanged, so typed characters reach the edit box again.
                        mContactEditText.setFilters(new InputFilter[]{new InputFilter() {
                            public CharSequence filter(CharSequence source, int start,
                                                       int end, Spanned dest, int dstart, int dend) {
                                return source;
                            }
                        }});
                        mContactEditText.requestFocus();
                        mContactEditText.setVisibility(VISIBLE);
                        mShowContactControl.setBackgroundDrawable(null);
                        mShowContactControl.setVisibility(GONE);
                        mContactEditText.setCursorVisible(true);

                        // The edit box text does not change on this path, so the watcher is called
                        // directly to let listeners react to the removed contact.
                        if (mOuterTextWatcher != null) {
                            mOuterTextWatcher.afterTextChanged(mContactEditText.getText());
                        }
                    }
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        // Reached for delete key up, and for a delete key down once the contact has been removed.
        // In that case the same press still goes on to the now-focused edit box.
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    public void setText(CharSequence text) {
        mContactEditText.setText(text);
    }

    public void setKeyboardVisible(boolean visible) {
        mKeyboardShowing = visible;
    }

    @Override
    public boolean hasFocus() {
        // Counts the field as focused when either child has focus, the same rule the outer focus
        // listener receives.
        return mContactEditText.hasFocus() || mShowContactControl.hasFocus();
    }

    public void clearContactEditTextFocus() {
        mContactEditText.clearFocus();
        // Focus moves to the label instead of simply being cleared, so the field as a whole keeps
        // focus while the caret is hidden at the end of the text.
        mShowContactControl.requestFocus();
        mShowContactControl.setBackgroundDrawable(null);
        mContactEditText.setCursorVisible(false);
        mContactEditText.setSelection(mContactEditText.getText().length());
    }

    public void setContact(Contact contact) {
        setContact(contact, false);
    }

    public void setContact(Contact contact, boolean keep) {
        mContact = contact;

        // If both name and number are empty, only the edit box text is cleared. The label and
        // filters stay as they were, but mContact still takes the new value.
        if (TextUtils.isEmpty(contact.name) && TextUtils.isEmpty(contact.number)) {
            setText("");
        } else {
            mContactEditText.setText("");
            mContactEditText.setHint("");
            // Block typing while a contact is shown
            mContactEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                           int dstart, int dend) {
                    // Blocks edits. An insertion (non-empty source) becomes "", and a deletion
                    // (empty source) returns the removed span of dest, so the old text stays.
                    // Example: typing "a" inserts nothing, and deleting "x" puts "x" back.
                    return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
                }
            }});
            mShowContactControl.setVisibility(VISIBLE);
            mShowContactControl.setEnabled(false);

            // Both branches end with the label focused, no highlight and the cursor hidden. With
            // keep, focus is first cleared from the label as well as the edit box.
            if (keep) {
                mContactEditText.clearFocus();
                mShowContactControl.clearFocus();
                mShowContactControl.setBackgroundDrawable(null);
                mContactEditText.setCursorVisible(false);
                mContactEditText.setSelection(mContactEditText.getText().length());

                mContactEditText.clearFocus();
                mShowContactControl.requestFocus();
                mShowContactControl.setBackgroundDrawable(null);
                mContactEditText.setCursorVisible(false);
                mContactEditText.setSelection(mContactEditText.getText().length());
            } else {
                clearContactEditTextFocus();
            }

            // The name takes precedence, and the number is shown only when the name is empty. The
            // check above ensures at least one is non-empty here.
            if (!TextUtils.isEmpty(contact.name)) {
                mShowContactControl.setText(contact.name);
            } else if (!TextUtils.isEmpty(contact.number)) {
                mShowContactControl.setText(contact.number);
            }

            if (mOuterTextWatcher != null) {
                // The watcher receives the label's editable text rather than the edit box's, since
                // the edit box was just emptied.
                mOuterTextWatcher.afterTextChanged(mShowContactControl.getEditableText());
            }
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // A Back key down is consumed before the input method handles it and goes to onBackPressed
        // of a CreateNewMessage or FaxOutMainActivity host. With any other context it is still
        // consumed and nothing happens. Back key up falls through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mContext instanceof CreateNewMessage) {
                    ((CreateNewMessage) mContext).onBackPressed();
                } else if (mContext instanceof FaxOutMainActivity) {
                    ((FaxOutMainActivity) mContext).onBackPressed();
                }
                return true;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && !mKeyboardShowing) {
            // This toggles rather than shows, so the mKeyboardShowing check is what stops an open
            // keyboard from being closed.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setOnContactEditClickListener(OnContactEditClickListener onContactEditClickListener) {
        this.onContactEditClickListener = onContactEditClickListener;
    }

    public void setEditTextImeOptionsDone() {
        mContactEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setEditTextImeOptionsNext() {
        mContactEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void setEditTextCursorLastPosition() {
        String t = mContactEditText.getText().toString();
        // Empty text leaves focus and cursor untouched. Otherwise the caret goes after the last
        // character, for example index 3 for "abc".
        if (!TextUtils.isEmpty(t)) {
            int index = t.length();
            mContactEditText.requestFocus();
            mContactEditText.setCursorVisible(true);
            mContactEditText.setSelection(index);
        }
    }

    /**
     * Recipient data. The shorter constructors leave the ids at 0 and lookup_key null. Only name
     * and number are read in this view.
     */
    public static class Contact {
        public String name;
        public String number;
        public String lookup_key;
        public long contact_id;
        public long phone_id;

        public Contact(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public Contact(String name, String number, long phone_id) {
            this.name = name;
            this.number = number;
            this.phone_id = phone_id;
        }

        public Contact(String name, String number, long phone_id, long contact_id, String lookup_key) {
            this.name = name;
            this.number = number;
            this.phone_id = phone_id;
            this.contact_id = contact_id;
            this.lookup_key = lookup_key;
        }
    }

    /**
     * Called when the edit box itself is clicked, and only if a listener has been set.
     */
    public interface OnContactEditClickListener {
        void onContactEditClick();
    }

    /**
     * Called when the edit box reports Done, Next or Enter.
     */
    public interface OnClickNextListener {
        void onClickNext();
    }
}

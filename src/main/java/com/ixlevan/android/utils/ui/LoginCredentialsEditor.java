/*
 * Ties the phone, extension and password EditTexts together so a saved password is cleared when
 * the user edits the account it belongs to. init fills the fields and attaches the watchers.
 * AccountWatcher, on both phone and extension, compares the parsed raw number and the extension
 * before and after each edit; PasswordWatcher notices the password being emptied. A focus listener
 * shows raw digits while the phone field is being edited and the local canonical form otherwise,
 * muting the phone watcher around its own setText calls. mPasswordReset is the shared state, and
 * it stops the phone watcher being re-armed once the password is gone.
 */
package com.ixlevan.android.utils.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.utils.PhoneUtils;

public class LoginCredentialsEditor {
    AccountWatcher mPhoneWatcher;
    AccountWatcher mExtWatcher;
    PasswordWatcher mPasswordWatcher;

    String mPhonePre;
    String mExtPre;

    EditText mPhoneField;
    EditText mExtField;
    EditText mPasswordField;

    private View.OnFocusChangeListener mPhoneFocusListener;
    /**
     * True when no password is held: either none was given to init, or a watcher cleared it. After
     * init nothing sets it back to false.
     */
    private boolean mPasswordReset;

    public LoginCredentialsEditor(EditText phoneEt, EditText extEt, EditText passwordEt) {
        mPhoneField = phoneEt;
        mExtField = extEt;
        mPasswordField = passwordEt;
    }

    public void init(String account, String ext, String password) {
        mPhoneWatcher = new LoginCredentialsEditor.AccountWatcher();
        mExtWatcher = new LoginCredentialsEditor.AccountWatcher();
        mPasswordWatcher = new LoginCredentialsEditor.PasswordWatcher();

        if (!TextUtils.isEmpty(password)) {
            mPasswordReset = false;
        } else {
            mPasswordReset = true;
        }
        // A non-empty account is shown in local canonical form; if it does not parse, the field
        // keeps its previous text.
        if (!TextUtils.isEmpty(account)) {
            PhoneNumber number = PhoneUtils.getPhoneNumber(account, new PhoneNumber());
            if (number != null) {
                mPhoneField.setText(number.localCanonical);
            }
        } else {
            mPhoneField.setText(account);
        }
        // The phone watcher is attached after the text is set, so filling the field does not clear
        // the password. It stays unarmed until the field gains focus.
        if (mPhoneWatcher != null) {
            mPhoneField.addTextChangedListener(mPhoneWatcher);
        }

        // The existing focus listener is saved and called after the formatting below, so behaviour
        // attached elsewhere still runs.
        mPhoneFocusListener = mPhoneField.getOnFocusChangeListener();
        mPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText txt = (EditText) v;
                PhoneNumber p = PhoneUtils.getPhoneNumber(txt.getText().toString(), new PhoneNumber());
                if (hasFocus) {
                    // turn off watcher so there's no interference
                    if (p != null) {
                        if (mPhoneWatcher != null) {
                            mPhoneWatcher.setActive(false);
                        }
                        // Setting the raw digits fires the watcher; muting it first keeps this
                        // reformat from counting as an armed edit.
                        txt.setText(p.numRaw);
                        Selection.setSelection(txt.getEditableText(), p.numRaw.length());
                    }
                    // turn on the watcher again
                    if (mPhoneWatcher != null && !mPasswordReset) {
                        // Re-armed only while a password is still held; after a reset there is
                        // nothing left to clear.
                        mPhoneWatcher.setActive(true);
                    }
                } else {
                    // back to canonical format
                    if (mPhoneWatcher != null) {
                        // Stays muted after focus is lost and is re-armed on the next focus gain.
                        mPhoneWatcher.setActive(false);
                    }
                    if (p != null) {
                        txt.setText(p.localCanonical);
                    }

                }
                if (mPhoneFocusListener != null) {
                    mPhoneFocusListener.onFocusChange(v, hasFocus);
                }
            }
        });

        // Extension and password texts are also set before their watchers are attached, and both
        // watchers are armed immediately.
        mExtField.setText(ext);
        if (mExtWatcher != null) {
            mExtField.addTextChangedListener(mExtWatcher);
            mExtWatcher.setActive(true);
        }
        mPasswordField.setText(password);
        if (mPasswordWatcher != null) {
            mPasswordField.addTextChangedListener(mPasswordWatcher);
            mPasswordWatcher.setActive(true);
        }
    }


    /**
     * mActive is a shared switch that starts false. Each subclass turns itself off after acting,
     * so it acts once per arming.
     */
    abstract private class CredentialsWatcher implements TextWatcher {
        protected boolean mActive = false;

        void setActive(boolean state) {
            mActive = state;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

    }

    private class AccountWatcher extends CredentialsWatcher {
        public void afterTextChanged(Editable s) {
            // clear the saved password once the phone number or extension changes
            PhoneNumber p = PhoneUtils.getPhoneNumber(mPhoneField.getText().toString(), new PhoneNumber());

            if ((p != null)) {
                // Clears the password when the watcher is armed and a password is still held, or
                // when the raw number or the extension differs from its value before the edit.
                // Because of the second part, typing into the extension clears the password even
                // while unarmed. If the phone text does not parse, the whole check is skipped.
                // Clearing the password field also fires PasswordWatcher.
                if ((mActive && mPasswordReset == false) ||
                        !p.numRaw.equals(mPhonePre) || !mExtField.getText().toString().equals(mExtPre)) {
                    mPasswordField.setText("");
                    mPasswordReset = true;
                    mActive = false;
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshots the raw number and the extension before every edit, overriding the empty
            // base method. If the phone text does not parse, mPhonePre keeps its earlier value.
            PhoneNumber p = PhoneUtils.getPhoneNumber(mPhoneField.getText().toString(), new PhoneNumber());
            if (p != null) {
                mPhonePre = p.numRaw;
            }
            mExtPre = mExtField.getText().toString();
        }
    }

    private class PasswordWatcher extends CredentialsWatcher {
        public void afterTextChanged(Editable s) {
            // the password field was cleared
            if (mActive && s.length() == 0) {
                mPasswordReset = true;
                mActive = false;
            }
        }
    }

}

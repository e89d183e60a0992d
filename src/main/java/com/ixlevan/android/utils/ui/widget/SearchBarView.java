/*
 * Builds its EditText and clear ImageButton in code. A TextWatcher on the field sets the clear
 * button's visibility and runs search after every edit, so clearEditText also refilters through
 * it. processBackEvent expects the down and then the up of one Back press, and mBackConsumed
 * carries the down's decision to the up.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

/**
 * Search field over a list: every change of the text filters the list's adapter with it, and the
 * clear button (shown while there is text) empties it. Back first clears the search and takes the
 * focus away; only a Back with nothing to clear goes on to the screen.
 */
public class SearchBarView extends LinearLayout {

    private final EditText mInput;
    private final ImageButton mClear;
    private Filterable mAdapter;
    /**
     * True between a Back down taken here and its matching up.
     */
    private boolean mBackConsumed;

    public SearchBarView(Context c, AttributeSet a) {
        super(c, a);
        setOrientation(HORIZONTAL);
        mInput = new EditText(c);
        mInput.setSingleLine(true);
        mInput.setHint(R.string.search);
        // Width 0 with weight 1 lets the field fill all the width the clear button leaves.
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mClear = new ImageButton(c);
        mClear.setImageResource(R.drawable.search_bar_close_btn);
        mClear.setVisibility(View.GONE);
        addView(mClear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditText();
            }
        });
        mInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Runs for every change, including setText("") from clearEditText, so clearing
                // also refilters and hides the button.
                mClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                search();
            }
        });
    }

    public void setAdapter(Filterable adapter) {
        // Setting the adapter does not filter. The next edit or search call does.
        mAdapter = adapter;
    }

    /** Filters the adapter with the current text (an empty text shows everything). */
    public void search() {
        if (mAdapter != null) {
            // Trimmed, so leading and trailing spaces do not change the results.
            mAdapter.getFilter().filter(mInput.getText().toString().trim());
        }
    }

    public boolean isEmpty() {
        // Whitespace-only text counts as empty.
        return TextUtils.isEmpty(mInput.getText().toString().trim());
    }

    public Editable getSearchInputText() {
        return mInput.getText();
    }

    public void clearEditText() {
        mInput.setText("");
    }

    public boolean isInputFiledFocused() {
        return mInput.hasFocus();
    }

    public void inputRequestFocus() {
        mInput.requestFocus();
    }

    /** Focuses the field and brings up the keyboard, as the search key does. */
    public void setFocusable() {
        mInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mInput, 0);
        }
    }

    /**
     * Back key: on key down a search that has text or focus is cleared and true returned; on key
     * up true is returned when the matching key down was taken here.
     */
    public boolean processBackEvent(boolean keyDown) {
        if (!keyDown) {
            // Read and reset, so each up answers only once for its down.
            boolean consumed = mBackConsumed;
            mBackConsumed = false;
            return consumed;
        }
        // For example, with text "ab" the down clears it and returns true, and the up returns
        // true. The next Back on an empty, unfocused field returns false for both, so the screen
        // handles it.
        mBackConsumed = !isEmpty() || mInput.hasFocus();
        if (mBackConsumed) {
            clearEditText();
            mInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
            }
        }
        return mBackConsumed;
    }
}

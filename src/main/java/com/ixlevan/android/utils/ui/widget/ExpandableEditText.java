/*
 * Lays its children out as rows that wrap, in this order: label, folded line, chips, edit field
 * and add button. setContact inserts each chip just before the edit field to keep that order.
 * mItems mirrors the chip children, and every removal goes through removeItem so the list, the
 * views, the selection, the folded line and the delete listener stay in step. Folding hides the
 * chips, the field and the button and shows mSummary; unfolding reverses it, and both fire their
 * listeners.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ringcentralapp.android.R;

import java.util.ArrayList;

/**
 * The "To" field of a new text or fax: the recipients stand as chips, one InnerTextView each,
 * followed by the text being typed and an add button, wrapping onto as many rows as they need.
 * The screen turns typed text into an ExpandableEditTextContact and hands it to setContact; Next
 * or Enter asks it to (OnClickNextListener). Delete on an empty field first selects the last chip
 * and then removes it. When the field loses focus with two or more chips, they fold into one line
 * ("Ann, Bob +2") until the field is touched again.
 */
public class ExpandableEditText extends ViewGroup {

    public interface OnAfterShowAllItemsListener {
        void onAfterShowAllItems();
    }

    public interface OnBeforeHideAllItemsListener {
        void onBeforeHideAllItem();
    }

    public interface OnClickNextListener {
        void onClickNext();
    }

    public interface OnContactEditClickListener {
        void onContactEditClick();
    }

    public interface OnDeleteContactListener {
        void onDeleteContact();
    }

    public interface OnDispatchKeyBackListener {
        boolean onDispatchKeyBack();
    }

    public interface OnHeightChangedListener {
        void onHeightChanged(int h, int itemHeight, int oneThirdItemHeight, int footHeight);
    }

    /** A recipient chip. */
    public class InnerTextView extends TextView {
        private final ExpandableEditTextContact mContact;

        /**
         * Invalid recipients get red text; a tap selects the chip, and the next Delete on an empty
         * field removes the selected one.
         */
        public InnerTextView(Context c, ExpandableEditTextContact contact) {
            super(c);
            mContact = contact;
            setText(contact.name);
            setSingleLine(true);
            setPadding(8, 4, 8, 4);
            setTextColor(contact.isValid ? Color.BLACK : Color.RED);
            setBackgroundColor(Color.LTGRAY);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(InnerTextView.this);
                }
            });
        }

        public ExpandableEditTextContact getContact() {
            return mContact;
        }
    }

    private final TextView mLabel;
    private final TextView mSummary;
    private final EditText mEdit;
    private final ImageButton mAddButton;
    /**
     * Chips in display order; it must match the InnerTextView children, since layout draws the
     * children while getContact reads this list.
     */
    private final ArrayList<InnerTextView> mItems = new ArrayList<InnerTextView>();
    /**
     * Null or one element of mItems: the chip marked for removal, drawn gray.
     */
    private InnerTextView mSelected;
    /**
     * Only setContact checks it; lowering the limit leaves chips already added.
     */
    private int mMaxRecipients = Integer.MAX_VALUE;
    private boolean mCollapsed;
    /**
     * Set by the screen; while true, losing focus does not fold the chips, and folding waits for
     * setKeyboardVisible(false).
     */
    private boolean mKeyboardVisible;
    /**
     * Backs isEditTextVerf: set by any text change, cleared when Next or setContact consumes the
     * text.
     */
    private boolean mTextChangedSinceNext;

    private OnAfterShowAllItemsListener mAfterShowListener;
    private OnBeforeHideAllItemsListener mBeforeHideListener;
    private OnClickNextListener mNextListener;
    private OnContactEditClickListener mEditClickListener;
    private OnDeleteContactListener mDeleteListener;
    private OnDispatchKeyBackListener mKeyBackListener;
    private OnHeightChangedListener mHeightListener;
    private View.OnFocusChangeListener mFocusListener;

    public ExpandableEditText(Context c, AttributeSet a) {
        super(c, a);
        // Styled attributes are read by index: 0 the hint, 1 the label, 7 the maximum number of
        // recipients, with no limit when it is missing.
        TypedArray t = c.obtainStyledAttributes(a, com.ixlevan.android.R.styleable.ExpandableEditText);
        String hint = t.getString(0);
        String label = t.getString(1);
        mMaxRecipients = t.getInt(7, Integer.MAX_VALUE);
        t.recycle();

        mLabel = new TextView(c);
        // Without a label attribute the label uses the app's "to" string.
        mLabel.setText(label != null ? label : c.getString(R.string.to));
        addView(mLabel);
        mSummary = new TextView(c);
        mSummary.setSingleLine(true);
        mSummary.setVisibility(View.GONE);
        // Tapping the folded line unfolds the chips and puts the cursor back in the edit field.
        mSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllItems();
                requestEditFocus();
            }
        });
        addView(mSummary);
        mEdit = new EditText(c) {
            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                // Only the release of Back goes to the listener, before the input method sees it,
                // and the listener's result decides whether the event is consumed; the press and
                // all other keys take the normal path.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mKeyBackListener != null
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return mKeyBackListener.onDispatchKeyBack();
                }
                return super.dispatchKeyEventPreIme(event);
            }
        };
        mEdit.setSingleLine(true);
        mEdit.setBackgroundColor(Color.TRANSPARENT);
        mEdit.setMinWidth(120);
        mEdit.setHint(hint);
        mEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addView(mEdit);
        mAddButton = new ImageButton(c);
        mAddButton.setImageResource(R.drawable.ic_action_plus);
        addView(mAddButton);

        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action counts as Next, whatever its id; with no Next listener this
                // returns false, so the default action still runs.
                return clickNext();
            }
        });
        mEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only presses are handled; releases return false, so one Enter or Delete acts
                // once.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return clickNext();
                }
                // Delete reaches the chips only when the field is empty; with text present it
                // deletes a character as usual.
                if (keyCode == KeyEvent.KEYCODE_DEL && mEdit.length() == 0) {
                    return deleteBackward();
                }
                return false;
            }
        });
        mEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, including setText from code, marks the text as changed and drops the
                // chip selection, so the next Delete after typing does not remove a chip.
                mTextChangedSinceNext = true;
                cancelSelected();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelected();
                if (mEditClickListener != null) {
                    mEditClickListener.onContactEditClick();
                }
            }
        });
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always unfolds; losing it folds only while the keyboard is
                // reported hidden.
                if (hasFocus) {
                    showAllItems();
                } else if (!mKeyboardVisible) {
                    hideAllItems();
                }
                if (mFocusListener != null) {
                    mFocusListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    private boolean clickNext() {
        if (mNextListener == null) {
            return false;
        }
        mNextListener.onClickNext();
        // The flag is cleared after the listener runs, so a setContact or setText inside the
        // listener still leaves it false.
        mTextChangedSinceNext = false;
        return true;
    }

    /** Delete on an empty field: a selected chip goes, else the last chip is selected. */
    private boolean deleteBackward() {
        // Two presses remove one chip: the first selects the last chip, the second finds it
        // selected and removes it.
        if (mSelected != null) {
            removeItem(mSelected);
            return true;
        }
        if (!mItems.isEmpty()) {
            select(mItems.get(mItems.size() - 1));
            return true;
        }
        return false;
    }

    private void select(InnerTextView item) {
        // Clearing first keeps at most one chip highlighted.
        cancelSelected();
        mSelected = item;
        item.setSelected(true);
        item.setBackgroundColor(Color.GRAY);
    }

    public void cancelSelected() {
        if (mSelected != null) {
            mSelected.setSelected(false);
            mSelected.setBackgroundColor(Color.LTGRAY);
            mSelected = null;
        }
    }

    /** Adds a recipient chip and clears the typed text; past the maximum the recipient is dropped. */
    public void setContact(ExpandableEditTextContact contact) {
        // Null is ignored; with a maximum of 1 and one chip present, a second contact is dropped
        // without notice.
        if (contact == null || mItems.size() >= mMaxRecipients) {
            return;
        }
        InnerTextView item = new InnerTextView(getContext(), contact);
        mItems.add(item);
        // Inserting at the edit field's index puts the chip after earlier chips and before the
        // field and the add button.
        addView(item, indexOfChild(mEdit));
        // Clearing the text fires onTextChanged, which sets the flag and cancels the selection;
        // the flag is reset only after it, so these two lines must stay in this order.
        mEdit.setText("");
        mTextChangedSinceNext = false;
        updateSingleLineTextIfVisible();
    }

    public ArrayList<ExpandableEditTextContact> getContact() {
        // A new list in chip order; changing it does not change the chips.
        ArrayList<ExpandableEditTextContact> list = new ArrayList<ExpandableEditTextContact>();
        for (InnerTextView item : mItems) {
            list.add(item.getContact());
        }
        return list;
    }

    public InnerTextView getTextItem(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size minus one.
        return mItems.get(index);
    }

    private void removeItem(InnerTextView item) {
        // Cleared first so mSelected never points at a removed chip.
        if (item == mSelected) {
            mSelected = null;
        }
        mItems.remove(item);
        removeView(item);
        updateSingleLineTextIfVisible();
        // Fires once per removed chip, also for deleteItem and deleteAllItems.
        if (mDeleteListener != null) {
            mDeleteListener.onDeleteContact();
        }
    }

    public void deleteItem(ExpandableEditTextContact contact) {
        for (InnerTextView item : mItems) {
            // Matches by identity, not equals, and removes only the first chip that matches.
            if (item.getContact() == contact) {
                removeItem(item);
                return;
            }
        }
    }

    public void deleteItems(ArrayList<InnerTextView> items) {
        for (InnerTextView item : items) {
            // Chips that are not in this field are skipped.
            if (mItems.contains(item)) {
                removeItem(item);
            }
        }
    }

    public void deleteAllItems() {
        // A copy is passed because removeItem changes mItems, and iterating mItems while removing
        // from it would throw ConcurrentModificationException.
        deleteItems(new ArrayList<InnerTextView>(mItems));
    }

    /** The text typed after the chips, not yet a recipient. */
    public String getText() {
        return mEdit.getText().toString();
    }

    public void setText(String text) {
        mEdit.setText(text);
        // Puts the cursor after the new text.
        mEdit.setSelection(mEdit.length());
    }

    public boolean isEmpty() {
        // Whitespace alone counts as empty, but any chip makes the field non-empty.
        return mItems.isEmpty() && TextUtils.isEmpty(mEdit.getText().toString().trim());
    }

    /** False once the typed text has been handed on by Next or Enter, until it changes again. */
    public boolean isEditTextVerf() {
        return mTextChangedSinceNext;
    }

    public void setMaxRecipientsCount(int count) {
        mMaxRecipients = count;
    }

    public boolean isEditFocus() {
        return mEdit.hasFocus();
    }

    public void requestEditFocus() {
        mEdit.requestFocus();
    }

    public void clearContactEditTextFocus() {
        mEdit.clearFocus();
    }

    public void setFocusOn(boolean focus) {
        if (focus) {
            requestEditFocus();
        } else {
            clearContactEditTextFocus();
        }
    }

    public void hideOrShowEditTextCursor(boolean show) {
        mEdit.setCursorVisible(show);
    }

    public void setKeyboardVisible(boolean visible) {
        mKeyboardVisible = visible;
        // Hiding the keyboard folds only when the field has already lost focus, completing the
        // rule in the focus listener.
        if (!visible && !mEdit.hasFocus()) {
            hideAllItems();
        }
    }

    public void setEditTextImeOptionsNext() {
        mEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void setEditTextImeOptionsDone() {
        mEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /** Unfolds the chips, if they were folded into one line. */
    public void showAllItems() {
        if (mCollapsed) {
            mCollapsed = false;
            mSummary.setVisibility(View.GONE);
            setItemsVisibility(View.VISIBLE);
            if (mAfterShowListener != null) {
                mAfterShowListener.onAfterShowAllItems();
            }
        }
    }

    private void hideAllItems() {
        // Folding needs two or more chips; with one or none, or when already folded, nothing
        // changes.
        if (mCollapsed || mItems.size() < 2) {
            return;
        }
        if (mBeforeHideListener != null) {
            // Runs while the chips are still shown.
            mBeforeHideListener.onBeforeHideAllItem();
        }
        mCollapsed = true;
        setItemsVisibility(View.GONE);
        mSummary.setVisibility(View.VISIBLE);
        // mCollapsed is set before this call because the text is built only while folded.
        updateSingleLineTextIfVisible();
    }

    public boolean isCollapsed() {
        return mCollapsed;
    }

    private void setItemsVisibility(int visibility) {
        for (InnerTextView item : mItems) {
            item.setVisibility(visibility);
        }
        // The field and the add button fold with the chips, leaving the label and the folded line.
        mEdit.setVisibility(visibility);
        mAddButton.setVisibility(visibility);
    }

    /** The folded line: the first two names, then "+N" for the rest. */
    public void updateSingleLineTextIfVisible() {
        // While unfolded the line is hidden, so it is rebuilt only on folding or when chips change
        // while folded.
        if (!mCollapsed) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // With chips Ann, Bob, Cy and Dee this builds "Ann, Bob +2"; with exactly two it is "Ann,
        // Bob" with no count.
        for (int i = 0; i < mItems.size() && i < 2; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(mItems.get(i).getContact().name);
        }
        if (mItems.size() > 2) {
            text.append(" +").append(mItems.size() - 2);
        }
        mSummary.setText(text);
    }

    public CharSequence getSingleLineText() {
        return mSummary.getText();
    }

    public void setAddButtonClickListener(View.OnClickListener listener) {
        mAddButton.setOnClickListener(listener);
    }

    public void setTextChangedListener(TextWatcher watcher) {
        mEdit.addTextChangedListener(watcher);
    }

    public void setFocusChangedListener(View.OnFocusChangeListener listener) {
        mFocusListener = listener;
    }

    public void setOnAfterShowAllItemsListener(OnAfterShowAllItemsListener l) {
        mAfterShowListener = l;
    }

    public void setOnBeforeHideAllItemsListener(OnBeforeHideAllItemsListener l) {
        mBeforeHideListener = l;
    }

    public void setOnClickNextListener(OnClickNextListener l) {
        mNextListener = l;
    }

    public void setOnContactEditClickListener(OnContactEditClickListener l) {
        mEditClickListener = l;
    }

    public void setOnDeleteContactListener(OnDeleteContactListener l) {
        mDeleteListener = l;
    }

    public void setOnDispatchKeyBackListener(OnDispatchKeyBackListener l) {
        mKeyBackListener = l;
    }

    public void setOnHeightChangedListener(OnHeightChangedListener l) {
        mHeightListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit everything lies in one row, and the measured width becomes the
            // widest row plus padding.
            width = Integer.MAX_VALUE;
        }
        int maxLine = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Each child may be at most one line wide and any height; the max with 0 keeps padding
            // wider than the view from making a negative size.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(maxLine, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A child that would pass the line end starts a new row unless it is first in its row;
            // with a 300 line, children 40, 100 and 100 wide reach 240, so a 120-wide field moves
            // to row two.
            if (x > 0 && x + child.getMeasuredWidth() > maxLine) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            usedWidth = Math.max(usedWidth, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingBottom();
        int measuredWidth = width == Integer.MAX_VALUE ? usedWidth + getPaddingLeft() + getPaddingRight() : width;
        // resolveSize lets the parent's exact or at-most height override the rows' total.
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap rule must match onMeasure so rows break where they were measured; otherwise the
        // measured height would not fit the layout.
        int maxLine = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxLine) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            // Children sit at the top of their row; a shorter child is not centered against a
            // taller one.
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + child.getMeasuredHeight());
            x += w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only height changes are reported, with the edit field's measured height as the item
        // height, a third of it in integer division (50 gives 16), and the bottom padding.
        if (mHeightListener != null && h != oldh) {
            int itemHeight = mEdit.getMeasuredHeight();
            mHeightListener.onHeightChanged(h, itemHeight, itemHeight / 3, getPaddingBottom());
        }
    }
}

/*
 * Three-control filter bar for documents, drafts and outbox that tracks the selection as state 1,
 * 2 or 3 and forwards clicks to a DocumentsFilterCallback. A click first runs verifyState, which
 * records the new state and unchecks the other two controls, and then notifies the callback if one
 * is set. The callback is dropped when the view leaves the window. Outside code can also set
 * checked states and the outbox indicator value, and can ask whether none or all controls are
 * active.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

public class DocumentsFilterBar extends LinearLayout implements View.OnClickListener {

	private DocumentsFilterCallback mfc = null;
	// 1 - documents, 2 - drafts, 3 - outbox
	private int state = 1;
	private MessagesBarControl documents = null;
	private MessagesBarControl drafts = null;
	private MessagesBarControl outbox = null;

	/**
	 * This constructor runs init without attributes, so the child controls are inflated as well.
	 */
	public DocumentsFilterBar(Context context) {
		super(context);

		init(context, null);
		
	}

	public DocumentsFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
		
	}

	private void init(Context context, AttributeSet attrs) {

		inflate(context, R.layout.documents_bar, this);

		documents = (MessagesBarControl) findViewById(R.id.btn_left);
		
		drafts = (MessagesBarControl) findViewById(R.id.btn_middle);

		outbox = (MessagesBarControl) findViewById(R.id.btn_right);

		// The bar itself handles clicks for all three controls, dispatching on view id in onClick.
		documents.setOnClickListener(this);
		drafts.setOnClickListener(this);
		outbox.setOnClickListener(this);
		setClickable(true);
		setFocusable(true);
		// setFiltered(1) checks documents, but the three calls after it uncheck every control, so
		// init ends with none checked while state is still 1.
		setFiltered(1);
		documents.setUnchecked();
		drafts.setUnchecked();
		outbox.setUnchecked();
	}

	public void setDocumentsCallback(DocumentsFilterCallback documentsFilterCallback) {
		mfc = documentsFilterCallback;
	}

	// verify what is clicked and set correct deny\allow state
	public void verifyState(int _state) {
		// Selecting the current state again changes nothing; values outside 1 to 3 are stored but
		// uncheck no control.
		if (_state != state) {
			state = _state;
			switch (state) {
				case 1: {
					drafts.setUnchecked();
					outbox.setUnchecked();
					break;
				}
				case 2: {
					documents.setUnchecked();
					outbox.setUnchecked();
					break;
				}
				case 3: {
					documents.setUnchecked();
					drafts.setUnchecked();
					break;
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mfc = null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				verifyState(1);
				if (mfc != null)
					mfc.onDocumentsClicked();
				break;
			case R.id.btn_middle:
				verifyState(2);
				if (mfc != null)
					mfc.onDraftsClicked();
				break;
			case R.id.btn_right:
				verifyState(3);
				if (mfc != null)
					mfc.onOutboxClicked();
				break;
			default:
				// Any other view id is treated like the documents control.
				verifyState(1);
				if (mfc != null)
					mfc.onDocumentsClicked();
		}
	}

	//init state
	public synchronized void setFiltered(int _filterItem) {
		// Only checks the chosen control and leaves the others as they are; other values do
		// nothing.
		switch (_filterItem) {
			case 1:
				documents.setChecked();
				break;
			case 2:
				drafts.setChecked();
				break;
			case 3:
				outbox.setChecked();
				break;
		}
	}

	public int getState() {
		return state;
	}

	public void setCountOutbox(int count) {
		outbox.setIndicationValue(count);
	}

	public void setOutboxRead() {
		outbox.setIndicationValue(0);
	}

	public boolean isCheckedState() {
		return !documents.isActive() && !drafts.isActive() && !outbox.isActive();
	}

	public boolean isAllChecked() {
		return documents.isActive() && drafts.isActive() && outbox.isActive();
	}

	public void setDocumentsChecked() {
		documents.setChecked();
		drafts.setUnchecked();
		outbox.setUnchecked();
	}

	public void setDraftsChecked() {
		documents.setUnchecked();
		drafts.setChecked();
		outbox.setUnchecked();
	}

	public void setOutboxChekced() {
		documents.setUnchecked();
		drafts.setUnchecked();
		outbox.setChecked();
	}

	public void setFilterOnCheckedState(int state) {
		// Unchecks the same controls as verifyState but neither compares with nor updates state.
		switch (state) {
			case 1: {
				drafts.setUnchecked();
				outbox.setUnchecked();
				break;
			}
			case 2: {
				documents.setUnchecked();
				outbox.setUnchecked();
				break;
			}
			case 3: {
				documents.setUnchecked();
				drafts.setUnchecked();
				break;
			}
		}
	}

	public interface DocumentsFilterCallback {
		public void onDocumentsClicked();

		public void onDraftsClicked();

		public void onOutboxClicked();

	}
}

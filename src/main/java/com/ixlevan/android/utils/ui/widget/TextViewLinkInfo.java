/*
 * Value object for a link in a text view: its text, href and type, plus start and end offsets that
 * stay -1 when it is created empty. Equality and hashing use only type, text and href, so links
 * with the same content at different positions compare equal.
 */
package com.ixlevan.android.utils.ui.widget;

import android.graphics.RectF;

import java.util.ArrayList;

public class TextViewLinkInfo {
	private String mText = null;
	private String mHref = null;
	private int mType = 0;
	private ArrayList<RectF> mRects = new ArrayList<RectF>();
	private ArrayList<Integer> mTextIndex = new ArrayList<Integer>();
	private int mStart = -1;
	private int mEnd = -1;

	public TextViewLinkInfo() {

	}

	public TextViewLinkInfo(String text, String href, int type, int start,
			int end) {
		mText = text;
		mHref = href;
		mType = type;
		mStart = start;
		mEnd = end;
	}

	public String getText() {
		return mText;
	}

	public String getHref() {
		return mHref;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Combines the same three fields as equals, counting null strings as 0, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mType;
		result = prime * result + ((mText == null) ? 0 : mText.hashCode());
		result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof TextViewLinkInfo) {
			TextViewLinkInfo temp = (TextViewLinkInfo) object;
			if (temp.getType() == mType
					&& compareString(temp.getText(), mText)
					&& compareString(temp.getHref(), mHref)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Null-safe: two nulls match, and a null never matches a non-null.
	 */
	private boolean compareString(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

}

/*
 * Animates opening and closing of a menu view by index, reporting progress to a delegate.
 */
package com.ixlevan.android.utils.ui.menu;

import android.view.View;

public interface IAnimation {

	void setAnimationDelegate(IAnimationDelegate delegate);

	void open(View menuView, int index);

	void close(View menuView, int index, final int lastIndex,
			boolean ifNeedCancelShow);
}

package com.ixlevan.android;

/**
 * Implementers refresh their UI items when onUpdateRequest is called.
 */
public interface Updatable {

	/**
	 * called when UI items must be updated
	 */
	void onUpdateRequest();

}

/*
 * Stores and reads the floating view's X and Y position as floats in the private "prefer_floating"
 * shared preferences, using the context kept from construction.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FloatingPreferenceManager {

	private Context mContext;

	public FloatingPreferenceManager(Context context) {
		mContext = context;
	}

	private SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences("prefer_floating", Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditer() {
		return getSharedPreferences().edit();
	}

	/////////////////////////////////////
	// Interface for float view X, Y cross //
	/////////////////////////////////////
	public float getFloatX(){
		// Returns 0 when no X position has been saved yet.
		return getSharedPreferences().getFloat("float_x", 0);
	}
	
	public void setFloatX(float value) {
		SharedPreferences.Editor editer = getEditer();
		editer.putFloat("float_x", value);
		// commit writes synchronously, so the value is stored when the setter returns.
		editer.commit();
	}
	
	public float getFloatY(){
		return getSharedPreferences().getFloat("float_y", 0);
	}
	
	public void setFloatY(float value) {
		SharedPreferences.Editor editer = getEditer();
		editer.putFloat("float_y", value);
		editer.commit();
	}
}

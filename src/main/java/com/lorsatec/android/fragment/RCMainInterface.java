package com.lorsatec.android.fragment;

import android.content.Intent;

/**
 * Implemented by the hosting activity so that fragments can ask it to open
 * another fragment.
 */

public interface RCMainInterface {

    /**
     * Called when a new fragment is required to be open.
     * 
     * @param fragmentId : The id of the fragment to open.
     * @param intent : Intent with information for the new fragment.
     */
    void openFragment(int fragmentId, Intent intent);

}

/*
 * Checks that two generated R classes point into one resource table. The app name read through
 * either class's id gives the same text, and a drawable id from the second class resolves.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource package that aapt builds is the one the app reads, fixed ids of the first commit included. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void fixedIdsOfTheWtlMockResolveToTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(com.ringcentralapp.android.R.string.app_name),
                context.getString(com.ixlevan.wtl.R.string.app_name));
        // getDrawable throws for an id the resources lack, so reaching assertNotNull already shows
        // the id resolves.
        assertNotNull(context.getDrawable(com.ixlevan.wtl.R.drawable.ic_stat_notify_call));
    }
}

/*
 * isTimeUp keeps static state: the first call returns true and opens the window, and an immediate
 * second call returns false. The test therefore depends on no earlier isTimeUp call in the same
 * class loader having opened the window.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The five-minute window of the messages list's automatic refresh. */
public class MessageRefreshControllerTest {

    @Test
    public void aRefreshClosesTheWindowForTheNextOne() {
        assertTrue(MessageRefreshController.isTimeUp());
        assertFalse(MessageRefreshController.isTimeUp());
    }
}

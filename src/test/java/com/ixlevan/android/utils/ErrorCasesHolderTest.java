/*
 * Checks how ErrorCasesHolder maps a failed message's error code to a text and to whether a resend
 * is offered. Codes on both sides of that rule are tested, along with the overload that takes no
 * code.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text message that failed tells why, and is offered for resending only when that may help. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCasesHolderTest {

    @Test
    public void resendOfferedOnlyForPassingFailures() {
        Context context = RuntimeEnvironment.getApplication();
        // -407 is a final failure: the text names the recipient's rejection and no resend is
        // offered.
        ErrorCasesHolder.ErrorTextHolder rejected = ErrorCasesHolder.getErrorCases(context, -407);
        assertFalse(rejected.isCanSendAgain);
        assertEquals(context.getString(R.string.message_error_rejected_by_recipient), rejected.errorText);
        // -403 and -406 allow a resend while -410 does not, so the rule goes by each code, not by
        // a numeric range.
        assertTrue(ErrorCasesHolder.getErrorCases(context, -403).isCanSendAgain);
        assertTrue(ErrorCasesHolder.getErrorCases(context, -406).isCanSendAgain);
        assertFalse(ErrorCasesHolder.getErrorCases(context, -410).isCanSendAgain);
        // Code 12 gets the generic resend-message text.
        assertEquals(context.getString(R.string.message_resend_message), ErrorCasesHolder.getErrorCases(context, 12).errorText);
        // The overload without a code offers no resend.
        assertFalse(ErrorCasesHolder.getErrorCases(context).isCanSendAgain);
    }
}

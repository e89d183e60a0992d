/*
 * Tests two things about subscriptions. A SubscriptionFilter's string form must parse back to an
 * equal filter, and partial or altered paths must be rejected with null. PlfSubscriptionInfo must
 * keep only recognised event filter paths and report itself valid only once it has an id.
 */
package com.ixlevan.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsatec.android.restapi.notification.PlfSubscriptionInfo;

import org.junit.Test;

public class SubscriptionFilterTest {

    @Test
    public void eventFilterPathsReadBackOnlyInTheirFullForm() {
        // The filter is built from an account id, a mailbox id and an event type. Its toString is
        // the path that toSubscriptionFilter reads back.
        SubscriptionFilter filter = new SubscriptionFilter("1001", "2002", "presence");
        SubscriptionFilter back = SubscriptionFilter.toSubscriptionFilter(filter.toString());
        assertEquals(filter, back);
        assertEquals("2002", back.getMailboxId());
        // "ext" in place of "extension", a missing "/restapi/v1.0/" prefix, a bare type or null
        // all give null rather than a filter.
        assertNull(SubscriptionFilter.toSubscriptionFilter("/restapi/v1.0/account/1/ext/2/presence"));
        assertNull(SubscriptionFilter.toSubscriptionFilter("account/1/extension/2/presence"));
        assertNull(SubscriptionFilter.toSubscriptionFilter("/presence"));
        assertNull(SubscriptionFilter.toSubscriptionFilter(null));
    }

    @Test
    public void subscriptionKeepsKnownFiltersAndIsValidOnlyWithAnId() {
        PlfSubscriptionInfo info = new PlfSubscriptionInfo();
        info.addEventFilters("/restapi/v1.0/account/1/extension/2/message-store");
        info.addEventFilters("/restapi/v1.0/unknown");
        // The unknown path is dropped, so only the message-store filter remains.
        assertEquals(1, info.getEventFilters().size());
        assertEquals("message-store", info.getEventFilters().get(0).getFilterType());
        // The info is not valid without an id, whatever filters it holds; setting the id makes it
        // valid.
        assertFalse(info.isValidate());
        info.setId("sub-1");
        assertTrue(info.isValidate());
    }
}

/*
 * Drives the PLF subscription requests without a network. First the create request's method and
 * JSON body are checked for two filters. Then a canned reply is fed to onResponse and read from
 * mResponseStruct. A second case wraps the same reply as the first part of a multipart/mixed body,
 * with the boundary given only in the Content-Type header, and expects only that part to be
 * parsed.
 */
package com.lorsatec.android.restapi.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlevan.android.notifications.SubscriptionFilter;
import com.lorsatec.android.restapi.RestRequest;

import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlfSubscriptionRequestTest {

    /**
     * A reply with unknown keys ("x", "other") and one event filter that is not a full REST path.
     * The assertions expect the unknown keys to be skipped and only the presence filter to remain.
     */
    private static final String REPLY = "{\"id\":\"sub-1\",\"status\":\"Active\",\"x\":[1],"
            + "\"eventFilters\":[\"/restapi/v1.0/account/1/extension/2/presence\",\"/bad\"],"
            + "\"deliveryMode\":{\"transportType\":\"PubNub\",\"encryption\":true,\"address\":\"chan\","
            + "\"subscriberKey\":\"sk\",\"encryptionKey\":\"ek\",\"other\":0}}";

    @Test
    public void createRequestAsksForEncryptedPubNubDeliveryAndReadsTheJsonReply() throws Exception {
        ArrayList<SubscriptionFilter> filters = new ArrayList<SubscriptionFilter>();
        // The three arguments become the account, extension and event segments of the filter path,
        // as the expected body shows: "/restapi/v1.0/account/1/extension/2/presence".
        filters.add(new SubscriptionFilter("1", "2", "presence"));
        filters.add(new SubscriptionFilter("1", "2", "message-store"));
        PlfCreateSubscriptionReq request = new PlfCreateSubscriptionReq(3, filters);
        assertEquals(RestRequest.HttpMethod.POST, request.getMethod());
        // Filters keep their insertion order in eventFilters, and the delivery mode asks for
        // PubNub with encryption on.
        assertEquals("{\"eventFilters\": [\"/restapi/v1.0/account/1/extension/2/presence\","
                + "\"/restapi/v1.0/account/1/extension/2/message-store\"],"
                + "\"deliveryMode\":{\"transportType\": \"PubNub\",\"encryption\":true}}", request.getBody());

        // Here both the contentType argument and the Content-Type header say JSON; the multipart
        // case below sets only the header.
        request.onResponse(new StringReader(REPLY), null, "application/json", null, REPLY.length(),
                new Header[] {new BasicHeader("Content-Type", "application/json; charset=UTF-8")});
        PlfSubscriptionInfo info = request.mResponseStruct;
        // The reply is expected to be accepted even though it carries unknown keys and an unusable
        // filter.
        assertTrue(info.isValidate());
        assertEquals(1, info.getEventFilters().size());
        assertEquals("chan", info.getAddress());
        assertTrue(info.getEncryption());
        assertEquals("ek", info.getEncryptionKey());
    }

    @Test
    public void multipartReplyIsReadFromItsFirstPart() throws Exception {
        // Two parts separated by --B1 with CRLF line ends. The id "second" in the later part must
        // not replace "sub-1" from the first part.
        String body = "--B1\r\nContent-Type: application/json\r\n\r\n" + REPLY + "\r\n--B1\r\n"
                + "Content-Type: application/json\r\n\r\n{\"id\":\"second\"}\r\n--B1--";
        PlfGetSubscriptionReq request = new PlfGetSubscriptionReq(3, "sub-1");
        // contentType is null, so the multipart boundary can only come from the Header array.
        request.onResponse(new StringReader(body), null, null, null, body.length(),
                new Header[] {new BasicHeader("Content-Type", "multipart/mixed; boundary=B1")});
        assertEquals("sub-1", request.mResponseStruct.getId());
        assertEquals("sk", request.mResponseStruct.getSubscriberKey());
    }
}

/*
 * Feeds literal XML through MessageResponseHandler.parseResponse and checks what it exposes. A
 * RESPONSE element yields the modification counter and a result holding the error code. An ERROR
 * root marks the response failed, and truncated XML throws SAXException. The last test checks
 * XMLHelper's DOM lookup, which finds RESPONSE when asked for "response" and trims the spaces
 * around the text.
 */
package com.ixlevan.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevan.android.api.parsers.MessageResponseHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Reading the legacy XML API's answers. */
public class XmlParsingObjectAbstractTest {

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void responseHandsResultToItsChild() throws Exception {
        // Constructed with a null parent and parsed on its own.
        MessageResponseHandler response = new MessageResponseHandler(null);
        response.parseResponse(xml("<RESPONSE><SessionID>s1</SessionID><ModificationCounter>42</ModificationCounter>"
                + "<RESULT><ErrorName>Busy</ErrorName><ErrorCode>7</ErrorCode></RESULT></RESPONSE>"));
        assertFalse(response.isFailed());
        assertEquals(42, response.getModificationCounterMsg());
        assertEquals(7, response.getResult().getCode());
        // Error code 7 with the name Busy still leaves the result not failed, so a nonzero code
        // alone does not mark it failed.
        assertFalse(response.getResult().isFailed());
    }

    @Test
    public void answerWithoutResponseFails() throws Exception {
        MessageResponseHandler response = new MessageResponseHandler(null);
        response.parseResponse(xml("<ERROR><ErrorCode>abc</ErrorCode></ERROR>"));
        assertTrue(response.isFailed());
        // getResult still returns an object after a failed answer, and it reports code 0.
        assertEquals(0, response.getResult().getCode());
        try {
            new MessageResponseHandler(null).parseResponse(xml("<RESPONSE><RESULT>"));
            // This line is reached only if no exception was thrown; the explicit AssertionError
            // turns that into a failure.
            throw new AssertionError("truncated answer parsed");
        } catch (SAXException expected) {
            // cut-off answers are parse errors
        }
    }

    @Test
    public void domHelperFindsNestedValues() throws Exception {
        Document doc = XMLHelper.getDocumentBuilder().parse(xml("<RESPONSE><RESULT><SesID> 9 </SesID></RESULT></RESPONSE>"));
        assertEquals("9", XMLHelper.getNodeValue(XMLHelper.findchildByElement(XMLHelper.findchildByElement(doc, "response"), "sesid")));
        // A missing element gives null rather than throwing.
        assertEquals(null, XMLHelper.findchildByElement(doc, "missing"));
    }
}

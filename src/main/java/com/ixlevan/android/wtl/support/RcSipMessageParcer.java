/*
 * Parses an info string as XML into a SipMessageInput; it returns null for null input or for any
 * parser configuration, SAX or I/O error.
 */
package com.ixlevan.android.wtl.support;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;
import com.lorsatec.parsers.sipmessage.SipMessageInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RcSipMessageParcer {

    public static SipMessageInput parseRCMessage(String rcInfo)
    {
        if (rcInfo == null) {
            return null;
        }
        // getBytes uses the platform default charset.
        final ByteArrayInputStream bis = new ByteArrayInputStream(rcInfo.getBytes());
        SipMessageInput sipMsg = new SipMessageInput((XmlParsingObjectAbstract) null);
        try {
            sipMsg.parseResponse(bis);
        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return sipMsg;
    }
}

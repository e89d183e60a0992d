/*
 * Parses control-message XML from strings with SipMessageInput and builds outgoing commands with
 * SipMessage.prepareControlCallCommand. The built XML is fed back through the same parser to check
 * the round trip. INVITE is the incoming message that every reply is built from. The last case
 * checks HttpRegisterRequest's validity rule and the order of its Hdr and Bdy tags in toString.
 */
package com.lorsatec.parsers.sipmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;
import com.lorsatec.parsers.httpreg.HttpRegisterRequest;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SipMessageTest {

    /**
     * Hdr carries the session, request and address values a reply must mirror, and its Cmd is
     * expected to read as sf_CMD_IncomingCall. The From address starts with '#', which
     * prepareToAddress has to escape.
     */
    private static final String INVITE =
            "<Msg><Hdr SID=\"s-42\" Req=\"r-7\" From=\"#101@sip.example\" To=\"200@sip.example\" Cmd=\"6\"/>"
            + "<Bdy Cln=\"inst-9\" Nm=\"Ann Lee\" ToPhn=\"16505550100\"/></Msg>";

    private static SipMessageInput parse(String xml) throws Exception {
        // The cast fixes which constructor overload receives the null argument.
        SipMessageInput input = new SipMessageInput((XmlParsingObjectAbstract) null);
        input.parseResponse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return input;
    }

    @Test
    public void readsHeaderAndBodyOfAControlMessage() throws Exception {
        SipMessageInput input = parse(INVITE);
        assertEquals("s-42", input.getHdr().getSID());
        assertEquals("#101@sip.example", input.getHdr().getFrom());
        assertEquals(SipMessage.sf_CMD_IncomingCall, input.getCommand());
        assertEquals("inst-9", input.getBody().getControlClientId());
        assertEquals("Ann Lee", input.getBody().getFromName());
        assertEquals("16505550100", input.getBody().getToPhone());
    }

    @Test
    public void missingHeaderLeavesNoHeaderAndNoCommand() throws Exception {
        // Cmd sits in a nested element instead of Hdr, so it must not be picked up; Bdy is still
        // read.
        SipMessageInput input = parse("<Msg><Other><Deep Cmd=\"9\"/></Other><Bdy Nm=\"x\"/></Msg>");
        assertNull(input.getHdr());
        assertEquals(SipMessage.sf_CMD_NONE, input.getCommand());
        assertEquals("x", input.getBody().getFromName());
        // With no header there is nothing to answer, so building a command gives null.
        assertNull(SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientReject, "me", input));
    }

    @Test
    public void simpleCommandAnswersTheSenderAndParsesBack() throws Exception {
        SipMessageOutputAbstract out = SipMessage.prepareControlCallCommand(
                SipMessage.sf_CMD_ClientReceiveConfirm, "inst-1", parse(INVITE));
        assertTrue(out instanceof SipMessageOutputSimple);
        SipMessageInput back = parse(out.toString());
        assertEquals(SipMessage.sf_CMD_ClientReceiveConfirm, back.getCommand());
        assertEquals("#101@sip.example", back.getHdr().getTo());
        assertEquals("200@sip.example", back.getHdr().getFrom());
        assertEquals("s-42", back.getHdr().getSID());
        assertEquals("r-7", back.getHdr().getReq());
        assertEquals("inst-1", back.getBody().getControlClientId());
        // prepareToAddress adds the sip: scheme and percent-escapes '#' as %23.
        assertEquals("sip:%23101@sip.example", SipMessage.prepareToAddress(back.getHdr().getTo()));
    }

    @Test
    public void replyCarriesEscapedTextAndUnsupportedCommandGivesNull() throws Exception {
        SipMessageInput invite = parse(INVITE);
        SipMessageOutputAbstract reply = SipMessage.prepareControlCallCommand(
                SipMessage.sf_CMD_ClientReply, "inst-1", invite, "Call \"me\" <later> & bye");
        String xml = reply.toString();
        assertTrue(xml, xml.startsWith("<Msg><Hdr "));
        // The reply text is written as an XML attribute, so quotes, angle brackets and the
        // ampersand become entities.
        assertTrue(xml, xml.contains("Bdy=\"Call &quot;me&quot; &lt;later&gt; &amp; bye\""));
        assertTrue(xml, xml.contains("RepTp=\"0\""));
        // Forward is supported and NewMsg is not; the unsupported command gives null instead of
        // throwing.
        assertNotNull(SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientForward, "i", invite));
        assertNull(SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_NewMsg, "i", invite));
    }

    @Test
    public void httpRegisterRequestIsValidOnlyWithCredentialsAndKeepsTagOrder() throws Exception {
        HttpRegisterRequest request = new HttpRegisterRequest();
        // An edition alone is not enough: isValid needs both Ext and SP.
        request.getTag_2_Bdy().setEdtn(17);
        assertTrue(!request.isValid());
        request.getTag_2_Bdy().setExt("101");
        request.getTag_2_Bdy().setSP("secret");
        assertTrue(request.isValid());
        String xml = request.toString();
        // Hdr comes before Bdy and carries only Cmd 19, and the unset Pn attribute is left out
        // instead of written empty.
        assertTrue(xml, xml.startsWith("<Msg><Hdr Cmd=\"19\"/><Bdy "));
        assertTrue(xml, xml.contains("Edtn=\"17\"") && xml.contains("Ext=\"101\"") && !xml.contains("Pn="));
    }
}

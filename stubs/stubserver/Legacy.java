/*
 * Serves the app's legacy XML interfaces from the shared Store. messageSync reads the command from
 * the form body or the query, parses the REQUEST element and checks the mailbox's password hash.
 * On GetSessionID it hands out a session id; after that it lists, sends, deletes or marks read the
 * voicemails and faxes. httpRegister finds the extension among the attribute values of the Msg
 * element and reports its new and old message counts. Both answer with XML built by string
 * concatenation, with text escaped through esc.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubserver.Main.Req;
import stubserver.Main.Resp;
import stubserver.Store.Content;
import stubserver.Store.Ext;
import stubserver.Store.Rec;

/**
 * Part of the stand-in for the service's servers (see Main): the legacy XML interfaces, the
 * message sync (MfcISAPICommand=...&XMLREQ=&lt;REQUEST&gt;, answered with &lt;RESPONSE&gt;) over
 * the voicemail and fax of the message store, and the HTTP registration (XMLREQ=&lt;Msg&gt;).
 */
final class Legacy {

    private Legacy() {
    }

    static Resp messageSync(Store s, Req q) {
        String body = q.text();
        String command = q.param("MfcISAPICommand");
        int cmd = body.indexOf("MfcISAPICommand=");
        if (cmd >= 0) {
            int end = body.indexOf('&', cmd);
            command = body.substring(cmd + 16, end < 0 ? body.length() : end).trim();
        }
        int xmlAt = body.indexOf("XMLREQ=");
        Element req = xml(xmlAt < 0 ? body : body.substring(xmlAt + 7));
        Element hdr = req == null ? null : child(req, "REQUESTHDR");
        if (hdr == null || command == null) {
            return response(null, null, 1, "BadRequest", "");
        }
        Ext e = s.find(text(hdr, "UserID"), text(hdr, "MailboxExt"));
        if (e == null || e.password == null || passwordHash(e.password) != Rest.number(text(hdr, "Password"), -1)) {
            return response(null, null, 2, "InvalidCredentials", "");
        }
        if (command.equals("GetSessionID")) {
            String sid = s.randomText(12);
            s.legacySessions.put(sid, e);
            return response(s, e, 0, "OK", "<sessionID>" + sid + "</sessionID>");
        }
        if (s.legacySessions.get(text(hdr, "SessionID")) != e) {
            return response(s, e, 3, "InvalidSession", "");
        }
        StringBuilder out = new StringBuilder("<SessionID>" + text(hdr, "SessionID") + "</SessionID>");
        switch (command) {
            case "GetMessagesList": {
                StringBuilder list = new StringBuilder();
                int n = 0;
                for (Rec r : e.messages) {
                    if (legacyType(r) > 0 && "Alive".equals(Rest.str(r.json, "availability"))) {
                        list.append(header(r, "MESSAGEHDR"));
                        n++;
                    }
                }
                out.append("<MESSAGESLIST><MESSAGESLISTHDR><MsgNumber>").append(n).append("</MsgNumber></MESSAGESLISTHDR>")
                        .append(list).append("</MESSAGESLIST>");
                break;
            }
            case "ChangeMessageReadStatus":
            case "DeleteMessage":
            case "GetMessage": {
                Element item = child(req, command.equals("GetMessage") ? "MSGCONTENTREQ"
                        : command.equals("DeleteMessage") ? "MSGDELETEREQ" : "MSGCHANGEREADREQ");
                Rec r = null;
                for (Rec m : e.messages) {
                    if (item != null && m.id == Rest.number(text(item, "MsgID"), -1) && legacyType(m) > 0
                            && "Alive".equals(Rest.str(m.json, "availability"))) {
                        r = m;
                    }
                }
                if (r == null) {
                    return response(s, e, 4, "MessageNotFound", out.toString());
                }
                if (command.equals("GetMessage")) {
                    Content c = r.contents.get(0);
                    out.append(header(r, "MSGCONTENT").replace("</MSGCONTENT>", "<MsgBody>"
                            + Base64.getEncoder().encodeToString(c.bytes) + "</MsgBody></MSGCONTENT>"));
                    break;
                }
                if (command.equals("DeleteMessage")) {
                    r.json.addProperty("availability", "Deleted");
                } else {
                    r.json.addProperty("readStatus", "0".equals(text(item, "Status")) ? "Unread" : "Read");
                }
                s.touch(r);
                break;
            }
            default:
                return response(s, e, 1, "UnknownCommand", out.toString());
        }
        return response(s, e, 0, "OK", out.toString());
    }

    private static Resp response(Store s, Ext e, int code, String name, String inner) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESPONSE>");
        if (e != null) {
            long counter = 0;
            for (Rec r : e.messages) {
                counter = Math.max(counter, r.seq);
            }
            b.append("<MailboxId>").append(e.id).append("</MailboxId><ModificationCounter>").append(counter)
                    .append("</ModificationCounter><REQINTERVAL>60</REQINTERVAL>");
        }
        b.append("<RESULT><ErrorCode>").append(code).append("</ErrorCode><ErrorName>").append(name)
                .append("</ErrorName></RESULT>").append(inner).append("</RESPONSE>");
        return Resp.text(200, "text/xml; charset=utf-8", b.toString());
    }

    /** 1 for a voicemail, 2 for a fax, 0 for what the legacy interface doesn't carry. */
    private static int legacyType(Rec r) {
        String type = Rest.str(r.json, "type");
        return "VoiceMail".equals(type) ? 1 : "Fax".equals(type) ? 2 : 0;
    }

    private static String header(Rec r, String tag) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        boolean voice = legacyType(r) == 1;
        Content c = r.contents.isEmpty() ? null : r.contents.get(0);
        String to = r.json.getAsJsonArray("to") == null || r.json.getAsJsonArray("to").size() == 0 ? null
                : r.json.getAsJsonArray("to").get(0).toString();
        return "<" + tag + "><MsgID>" + r.id + "</MsgID><MsgType>" + legacyType(r) + "</MsgType><CompType>"
                + (voice ? 2 : 0) + "</CompType><Status>" + ("Read".equals(Rest.str(r.json, "readStatus")) ? 1 : 0)
                + "</Status><Duration>" + (c != null && c.vmDuration != null ? c.vmDuration : 0) + "</Duration><BodySize>"
                + (c == null ? 0 : c.bytes.length) + "</BodySize><FileExt>" + (voice ? "wav" : "pdf")
                + "</FileExt><CreateDate>" + f.format(new Date(r.time)) + "</CreateDate><FromName>"
                + esc(Rest.str(r.json.getAsJsonObject("from"), "name")) + "</FromName><FromPhone>"
                + esc(Rest.str(r.json.getAsJsonObject("from"), "phoneNumber")) + "</FromPhone><ToName>"
                + esc(to == null ? null : Rest.str(Rest.object(to), "name")) + "</ToName><ToPhone>"
                + esc(to == null ? null : Rest.str(Rest.object(to), "phoneNumber")) + "</ToPhone><Urgent>0</Urgent></" + tag + ">";
    }

    /**
     * HTTP registration of the legacy interface: the caller is known by an extension or phone
     * number and its password among the request's attributes; the answer's Bdy carries the
     * instance, mailbox and message counts, or Err when the caller isn't known.
     */
    static Resp httpRegister(Store s, Req q) {
        String body = q.text();
        int xmlAt = body.indexOf("XMLREQ=");
        Element msg = xml(xmlAt < 0 ? body : body.substring(xmlAt + 7));
        if (msg == null) {
            return Resp.text(400, "text/plain", "XMLREQ is not XML");
        }
        java.util.List<String> values = new java.util.ArrayList<>();
        NodeList all = msg.getElementsByTagName("*");
        for (int i = -1; i < all.getLength(); i++) {
            NamedNodeMap attrs = (i < 0 ? msg : all.item(i)).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                values.add(attrs.item(j).getNodeValue());
            }
        }
        Ext found = null;
        for (Ext e : s.exts.values()) {
            boolean named = values.contains(e.number);
            for (String v : values) {
                named |= s.byPhone(v) == e;
            }
            if (named && values.contains(e.password)) {
                found = e;
            }
        }
        Element hdr = child(msg, "Hdr");
        String cmd = hdr == null || hdr.getAttribute("Cmd").isEmpty() ? "1" : hdr.getAttribute("Cmd");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Msg><Hdr SID=\"")
                .append(s.randomText(6)).append("\" Req=\"").append(hdr == null ? "" : esc(hdr.getAttribute("Req")))
                .append("\" From=\"\" To=\"\" Cmd=\"").append(esc(cmd)).append("\"/><Bdy ");
        if (found == null) {
            b.append("Err=\"1\"/></Msg>");
        } else {
            int fresh = 0;
            int old = 0;
            for (Rec r : found.messages) {
                if (legacyType(r) > 0 && "Alive".equals(Rest.str(r.json, "availability"))) {
                    if ("Read".equals(Rest.str(r.json, "readStatus"))) {
                        old++;
                    } else {
                        fresh++;
                    }
                }
            }
            b.append("Inst=\"").append(found.id * 1000 + 1).append("\" MboxId=\"").append(found.id)
                    .append("\" FullNm=\"").append(esc(found.info.get("name").getAsString())).append("\" NewMsg=\"")
                    .append(fresh).append("\" OldMsg=\"").append(old).append("\" ABGlobalModID=\"").append(s.seq)
                    .append("\" ExtGlobalModID=\"").append(s.seq).append("\" Err=\"0\" TlsCert=\"\" TlsCertVer=\"0\"/></Msg>");
        }
        return Resp.text(200, "text/xml; charset=utf-8", b.toString());
    }

    static long passwordHash(String password) {
        long h = 0;
        for (int i = 0; i < password.length(); i++) {
            h = 33 * h + (password.charAt(i) & 0xff);
        }
        return h & 0xffffffffL;
    }

    private static Element xml(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
            return d.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element c = child(parent, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
